// Stand-in for the SNS CreatePlatformEndpoint result (aws-android-sdk-sns is not served here):
// the endpoint ARN the push service gives the device.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {

    private String endpointArn;

    public CreatePlatformEndpointResult withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
