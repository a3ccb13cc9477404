/*
 * Shows the progress of one file upload as a status-bar notification under a fixed id. The
 * constructor picks a RemoteViews-based notifier on platforms before Ice Cream Sandwich and a
 * builder-based one otherwise, and every public method forwards to it. start must come first,
 * because it creates the builder that the other calls modify. updateProgress then posts ongoing
 * notifications at coarse steps, complete or fail posts a final one that can be swiped away, and
 * cancel removes it.
 */
package com.zenrano.transfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;

public class UploadNotifier {

    /**
     * Chosen once in the constructor; both subclasses share NotifierBase's state and throttling
     * and change only how each stage is drawn.
     */
    private NotifierBase notifier;

    public UploadNotifier(Context context, int id){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifier = new RemoteViewNotifier(context,id);
        }else{
            notifier = new BuilderNotifier(context, id);
        }
    }

    public void start(String filePath){
        notifier.start(filePath);
    }

    public void setAction(String action){
        notifier.setAction(action);
    }

    public void complete(){
        notifier.complete();
    }



    public void fail(){
        notifier.fail();
    }

    public void updateProgress(long totalTransfer, long fileLen) {
        notifier.updateProgress(totalTransfer, fileLen);
    }

    public void cancel(){
        notifier.cancel();
    }


    private class NotifierBase{
        protected Context context;
        private NotificationManager manager;
        String fileName;
        NotificationCompat.Builder builder;

        /**
         * Every show and cancel uses this id, so each post replaces the previous notification
         * instead of adding a new one.
         */
        private int notificationId = 0;
        /**
         * The last percent actually posted; it starts at -1 so the first qualifying percent,
         * including 0, is always shown.
         */
        private int lastPercent = -1;

        RemoteViews remoteViews;
        String action;

        private String uploadedLabel;

        private void init(Context context, int id){
            this.context = context;
            this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            this.notificationId = id;
            // From Android N on, the progress text drops the uploaded label and shows only the
            // sizes.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                uploadedLabel = "";
            }else {
                uploadedLabel = this.context.getString(R.string.label_notify_uploaded);
            }
        }

        private void setAction(String action){
            this.action = action;
        }

        public void start(String filePath){
            this.fileName = filePath;
            create();
        }

        public void create(){
            AppUtils.createNotificationChannels(this.context, this.manager);
            // On Android O and later, a notification is posted only if a channel with this id
            // exists.
            builder = new NotificationCompat.Builder(this.context,"MEDIA_UPLOAD_NOTIFICATION_CHANNEL_ID");
            builder.setTicker(this.context.getString(R.string.label_uploading_file) + this.fileName);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(createContentIntent());

        }

        public void complete(){
            builder.setOngoing(false);
            Notification notification = builder.build();
            // Auto-cancel lets a tap dismiss the finished notification, and setOngoing(false)
            // above lets the user swipe it away.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            show(notification);
        }

        public void fail(){
            Intent intent = new Intent();
            intent.setAction(this.action);
            // Tapping a failed upload broadcasts the action set through setAction;
            // FLAG_CANCEL_CURRENT drops any earlier intent for request code 0, so the current
            // action is used.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentIntent);

            builder.setOngoing(false);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            show(notification);
        }

        public void updateProgress(long totalTransfer, long fileLen) {
            int percent = 0;
            // A zero-length file counts as fully sent, which also avoids dividing by zero.
            if(fileLen == 0){
                percent = 100;
            }else{
                // Multiplying before dividing keeps precision in long arithmetic; for example, 300
                // of 2048 bytes gives 30000 / 2048 = 14.
                percent = (int) (totalTransfer * 100L / fileLen);
            }
            // Posts only at 1% and at multiples of 5 that differ from the last one posted, so a
            // steady upload makes about 22 updates instead of one per write; for example, 14 is
            // skipped and 15 is shown once.
            if(lastPercent != percent && (percent == 1 || (percent % 5) == 0)){
                lastPercent = percent;
                String totalSize = MediaUtils.formatFileSize(this.context, fileLen);
                String current = MediaUtils.formatFileSize(this.context, totalTransfer);
                // Once the transferred count reaches the file length, the text becomes the
                // waiting-for-confirmation message instead of sizes.
                if(totalTransfer >= fileLen) {
                    showProgress(this.context.getString(R.string.msg_waiting_for_confirmation), lastPercent);
                }else{
                    showProgress(uploadedLabel + current + "/" + totalSize, lastPercent);
                }

            }
        }
        /**
         * The base version ignores its arguments; subclasses draw the text and percent first and
         * then call it to mark the notification ongoing and post it.
         */
        public void showProgress(String text, int percent){
            builder.setOngoing(true);
            Notification notification = builder.build();
            show(notification);
        }

        public void show(Notification notification){
            this.manager.notify(notificationId,notification);
        }

        private void cancel(){

            try{
                this.manager.cancel(this.notificationId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        private PendingIntent createContentIntent() {
            Intent intent = new Intent();
            PendingIntent pIntent = PendingIntent.getActivity(this.context,0,intent,0);
            return pIntent;
        }
    }

    private class BuilderNotifier extends NotifierBase{

        private BuilderNotifier(Context context, int id){
            super.init(context,id);
        }

        @Override
        public void create() {
            super.create();
            // Before Lollipop the full-colour logo is used; later versions get a silhouette icon
            // tinted with the app's notification colour.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.app_logo_2);
            }else{
                builder.setSmallIcon(R.drawable.ic_app_logo_silhoutee);
                builder.setColor(android.support.v4.content.ContextCompat.getColor(this.context, R.color.notification_icon_color));
            }
            builder.setContentTitle(context.getString(R.string.label_uploading_file)+fileName);
            builder.setProgress(100, 0, false);
        }

        @Override
        public void complete() {
            builder.setContentTitle(fileName);
            builder.setContentText(context.getString(R.string.msg_media_upload_successful));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later, progress(0, 0) removes the bar from the finished notification;
                // older versions show it full instead.
                builder.setProgress(0, 0, false);
            }else{
                builder.setProgress(100, 100, false);
            }
            super.complete();
        }

        @Override
        public void fail() {
            builder.setContentTitle(context.getString(R.string.error_label_media_upload_failed));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setProgress(0,0,false);
            }
            super.fail();
        }

        @Override
        public void showProgress(String text, int percent) {
            builder.setContentText(text);
            // At 100% on N and later, the bar is removed while the waiting text stays.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && percent==100) {
                builder.setProgress(0,0,false);
            }else{
                builder.setProgress(100, percent, false);
            }
            super.showProgress(text,percent);
        }
    }


    private class RemoteViewNotifier extends NotifierBase{

        private RemoteViewNotifier(Context context, int id){
            super.init(context,id);
        }

        @Override
        public void create() {
            super.create();
            builder.setSmallIcon(R.drawable.app_logo_2);
            remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.upload_progress_bar);
            // The custom layout replaces the standard content; show reattaches it to every
            // notification that is built.
            builder.setContent(remoteViews);

            remoteViews.setTextViewText(R.id.file_name, this.context.getString(R.string.label_uploading_file) + fileName);
            remoteViews.setProgressBar(R.id.progressBar1, 100, 0, false);

            //2.2 support
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
                remoteViews.setTextColor(R.id.file_name,Color.BLACK);
                remoteViews.setTextColor(R.id.prg_text, Color.BLACK);
            }
        }

        @Override
        public void complete() {
            remoteViews.setTextViewText(R.id.file_name, fileName);
            remoteViews.setTextViewText(R.id.prg_text, this.context.getString(R.string.msg_media_upload_successful));
            remoteViews.setProgressBar(R.id.progressBar1, 100, 100, false);

            super.complete();
        }

        @Override
        public void fail() {
            remoteViews.setTextViewText(R.id.file_name,this.context.getString(R.string.error_label_media_upload_failed));
            super.fail();
        }

        @Override
        public void showProgress(String text, int percent) {
            remoteViews.setTextViewText(R.id.prg_text, text);
            remoteViews.setProgressBar(R.id.progressBar1, 100, percent, false);
            super.showProgress(text, percent);
        }

        @Override
        public void show(Notification notification) {
            // Set on each post so the built notification uses the layout as updated by the calls
            // before it.
            notification.contentView = remoteViews;
            super.show(notification);
        }
    }


}
