// Stand-in for the SNS CreatePlatformEndpoint request (aws-android-sdk-sns is not served here):
// the push token, the device's custom user data and the platform application ARN.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {

    private String platformApplicationArn;
    private String token;
    private String customUserData;

    public void setPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setCustomUserData(String customUserData) {
        this.customUserData = customUserData;
    }

    public String getCustomUserData() {
        return customUserData;
    }
}
