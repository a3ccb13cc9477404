/*
 * Three label strings that RequestLabelBuilder joins with string resources.
 */
package com.zenrano.net;

public interface RequestLabelSource {
  String getObstacleLabel();
  String getAdditionalLabel();
  CharSequence getCommentLabel();
}
