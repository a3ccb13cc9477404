// Stand-in for the SNS DeleteEndpoint request (aws-android-sdk-sns is not served here): the
// endpoint ARN to remove from the push service.
package com.amazonaws.services.sns.model;

public class DeleteEndpointRequest {

    private String endpointArn;

    public void setEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
