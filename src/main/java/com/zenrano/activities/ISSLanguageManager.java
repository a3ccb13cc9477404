package com.zenrano.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenrano.adapters.LanguageSelectionAdapter;
import com.zenrano.entity.ALanguage;
import com.zenrano.entity.Entity;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Language picker. Lists the languages of R.array.lang_list and saves the chosen one as the app
 * language. Opened from login (LOGIN_DATA set) it continues with the sign-in: to
 * ActNewInstallationAuth without is_from_login_screen, else to data download or device selection.
 * Opened for a result (LOGIN_DATA null) it returns LANG_CODE with RESULT_OK.
 */
public class ISSLanguageManager extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Implemented by a host screen that must follow a language change made here.
     */
    public interface LanguageChangeListener {
        void onLanguageChanged(int langCode);
    }

    private ArrayList<Entity> languages;
    private LanguageSelectionAdapter adapter;
    private LoginDataEntity loginData;
    private int selectedCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_selection);
        setActionBarTitle(getString(R.string.act_title_language));

        loginData = (LoginDataEntity) getIntent().getSerializableExtra("LOGIN_DATA");

        languages = new ALanguage().getLanguageArray(this);
        if (userSession.isLangSet() && userSession.getLanguageCode() < languages.size()) {
            selectLanguage(userSession.getLanguageCode());
        }
        adapter = new LanguageSelectionAdapter(this, languages);
        ListView languageList = (ListView) findViewById(R.id.listLanguages);
        languageList.setAdapter(adapter);
        languageList.setOnItemClickListener(this);
        findViewById(R.id.btnLanguageContinue).setOnClickListener(this);
    }

    private void selectLanguage(int position) {
        for (int i = 0; i < languages.size(); i++) {
            languages.get(i).setSelected(i == position);
        }
        selectedCode = ((ALanguage) languages.get(position)).langCode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectLanguage(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnLanguageContinue) {
            applyLanguage(selectedCode);
            if (loginData == null) {
                Intent data = new Intent();
                data.putExtra("LANG_CODE", selectedCode);
                setResult(RESULT_OK, data);
                finish();
            } else {
                openNextScreen();
            }
        }
    }

    /**
     * Saves the code and switches the resources' locale the way ActivitySplash does at start.
     */
    private void applyLanguage(int langCode) {
        userSession.setLanguageCode(langCode);
        userSession.setLangSet(true);
        String code = new ALanguage().getLanguageCode(langCode);
        Resources res = getBaseContext().getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(code, code.toUpperCase());
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * The same routing as ActNewInstallationAuth after a successful authentication.
     */
    private void openNextScreen() {
        if (!getIntent().getBooleanExtra("is_from_login_screen", false)) {
            startActivity(new Intent(this, ActNewInstallationAuth.class));
        } else if (!TextUtils.isEmpty(loginData.getDevice_server_id()) && userSession.getDeviceSelectionMode() != 1) {
            Intent intent = new Intent(this, ActDataDownLoad.class);
            intent.putExtra("is_from_device_selection_screen", true);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, ActDeviceSelection.class));
        }
        finish();
    }
}
