/*
 * Joins each label from a RequestLabelSource with a string resource from the context: the obstacle
 * label puts the resource first, while the additional and comment labels put it last.
 */
package com.zenrano.net;

import android.content.Context;

import com.zenrano.imsapp.R;

class RequestLabelBuilder {

  private RequestLabelSource labelSource = null;
  private Context context = null;

  RequestLabelBuilder(Context context, RequestLabelSource labelSource) {
    this.context = context;
    this.labelSource = labelSource;
  }

  public String buildObstacleLabel() {
    return this.context.getString(R.string.view_label_request_obstacles) + this.labelSource.getObstacleLabel();
  }

  public String buildAdditionalLabel() {
    return this.labelSource.getAdditionalLabel() + this.context.getString(R.string.view_label_request_additional);
  }

  public String buildCommentLabel() {
    return this.labelSource.getCommentLabel() + this.context.getString(R.string.view_label_request_comment);
  }
}
