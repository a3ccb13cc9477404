/*
 * Registers this device with Amazon SNS as a mobile push endpoint and keeps the resulting endpoint
 * ARN in preferences. The constructor builds an SNS client for us-west-2 from decrypted
 * credentials and registers at once. This runs synchronous network calls on the caller's thread.
 * Whether registration succeeds or reports an existing endpoint, the ARN goes through
 * saveEndpointArn, which first deletes any different ARN stored before.
 */
package com.zenrano.push;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnsPlatformRegistrar {

    private AmazonSNSClient snsClient;
    private PrefsStore settings;
    private String platformApplicationArn;
    private Context context;
    private String userData;

    public SnsPlatformRegistrar(Context context, String arn, String userData, String secret, String accessKey) {
        settings = new PrefsStore(context);
        this.platformApplicationArn = arn;
        this.userData = userData;
        this.context = context;
        initClient(secret, accessKey);
    }


    private void initClient(String secret, String accessKey) {
        try {

            String s1 = settings.getStadiumId();
            String s2 = settings.getDeviceId();

            // Decryption key derived from the stadium and device ids
            long key = Long.valueOf(s1) ^ Long.valueOf(s2);
            String k = Long.toBinaryString(key);
            snsClient = new AmazonSNSClient(new EncryptedAWSCredentials(secret, accessKey, k));
            snsClient.setEndpoint("https://sns.us-west-2.amazonaws.com");
            Region usWest2 = Region.getRegion(Regions.US_WEST_2);
            snsClient.setRegion(usWest2);
            // The Android id goes in as custom user data, the FCM id (userData) as the token.
            registerEndpoint(AppUtils.getAndroidId(context), userData, platformApplicationArn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter named deviceToken is sent as custom user data and userData as the push token.
     */
    private void registerEndpoint(String deviceToken, String userData, String platformApplicationArn) {
        {
            try {
                CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();
                platformEndpointRequest.setCustomUserData(deviceToken);
                platformEndpointRequest.setToken(userData);
                platformEndpointRequest.setPlatformApplicationArn(platformApplicationArn);
                CreatePlatformEndpointResult platformEndpointResult = snsClient.createPlatformEndpoint(platformEndpointRequest);
                saveEndpointArn(platformEndpointResult.getEndpointArn());
            } catch (Exception ex) {
                String message = ex.getMessage();
                System.out.println("Exception message: " + message);
                // When SNS rejects the request because an endpoint with this token already exists,
                // its error message names that endpoint's ARN. The pattern captures the ARN up to
                // the next space so it can be saved as if it had just been created.
                Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                        "with the same Token.*");
                Matcher m = p.matcher(message);
                if (m.matches()) {
                    String endpointArn = m.group(1);
                    saveEndpointArn(endpointArn);
                    Logger2.warn("aws","Endpoint extracted:-"+endpointArn);
                } else {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void saveEndpointArn(String endpointArn) {
        Logger2.info("SNSAndroidMobilePush", "saveEndPointARN: " + endpointArn);
        // The delete must come before the store, because it reads the previously saved ARN from
        // settings.
        deletePlatFormEndPoint(endpointArn);
        settings.setAmazonEndpointArnId(endpointArn);
    }

    private void deletePlatFormEndPoint(String endpointArn) {
        Logger2.info("SNSAndroidMobilePush", "deletePlatFormEndPoint: " + settings.getAmazonEndpointArnId());
        // For example, with A stored and B new, A is deleted and B saved. If A comes back again,
        // or nothing was stored, nothing is deleted. The comparison ignores case.
        if (!TextUtils.isEmpty(settings.getAmazonEndpointArnId()) && !endpointArn.equalsIgnoreCase(settings.getAmazonEndpointArnId())) {
            DeleteEndpointRequest d = new DeleteEndpointRequest();
            d.setEndpointArn(settings.getAmazonEndpointArnId());
            snsClient.deleteEndpoint(d);
        }
    }
}
