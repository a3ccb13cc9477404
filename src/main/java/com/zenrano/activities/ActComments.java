package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrano.entity.AComments;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

/**
 * Writes or edits one incident comment. With a COMMENT extra that comment is edited; otherwise a
 * new one is made. Save returns it under COMMENT with RESULT_OK (request codes 202 new, 203 edit).
 */
public class ActComments extends BaseActivity implements View.OnClickListener {

    private EditText commentField;
    private AComments comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comments);
        setActionBarTitle(getString(R.string.act_title_comments));
        commentField = (EditText) findViewById(R.id.edtComment);
        findViewById(R.id.btnSaveComment).setOnClickListener(this);

        comment = (AComments) getIntent().getSerializableExtra("COMMENT");
        if (comment != null) {
            commentField.setText(comment.getComment());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveComment) {
            String text = commentField.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(this, getString(R.string.comment_required), Toast.LENGTH_SHORT).show();
                return;
            }
            if (comment == null) {
                comment = new AComments();
                comment.setCommentUniqueId(AComments.genrateCommentUniqueId());
                comment.setCreatedByName(userSession.getDeviceName());
                comment.setCreatedOn(AppUtils.currentDateTime());
            }
            comment.setComment(text);
            comment.setLastUpdatedOn(AppUtils.currentDateTime());
            Intent data = new Intent();
            data.putExtra("COMMENT", comment);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
