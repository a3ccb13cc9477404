package com.zenrano.items;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.zenrano.imsapp.R;
import com.zenrano.util.MediaUtils;

import java.io.File;

public class ImageOpener 
{
	Context context;
	
	String filePath;

	public interface FinishListener
	{
		void onFinished();
	}

	FinishListener listener;
	int extra = 0;
	public ImageOpener(Context context,String filePath, int extra, FinishListener listener)
	{
		this.context = context;
		this.filePath = filePath;
		this.listener = listener;
		this.extra = extra;
		openImage(this.filePath);
	}

	private void openImage(String path) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Lets the receiving viewer read the URI it is given.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(MediaUtils.getFileUri(context, path), "image/*");
		// resolveActivity returns null when nothing can handle the intent; checking it first
		// avoids the ActivityNotFoundException that startActivity would throw.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
		else
		{
			Toast.makeText(context,context.getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
		}
	}


	private Handler handler = new Handler();
	private int attempts = 0;
	private Runnable retryTask = new Runnable() 
	{
		@Override
		public void run()
		{   
			attempts ++;
			checkAndRetry();
		} 
	};

	private void checkAndRetry()
	{
		try
		{
			if(attempts<5)
			{
				handler.postDelayed(retryTask, 1000);
			}
			else
			{
				File f = new File(filePath);
				f.delete();
				listener.onFinished();

			}
		}catch(Exception ex){ex.printStackTrace();}
	}

}
