/*
 * Supplies each request label from a fixed StringTable entry: 2 for obstacles, 3 for additional
 * and 4 for comment.
 */
package com.zenrano.net;

import app.text.data.StringTable;

public class DefaultRequestLabelSource implements RequestLabelSource {

  @Override
  public String getObstacleLabel() {
    return StringTable.get(2);
  }

  @Override
  public String getAdditionalLabel() {
    return StringTable.get(3);
  }

  @Override
  public CharSequence getCommentLabel() {
    return StringTable.get(4);
  }
}
