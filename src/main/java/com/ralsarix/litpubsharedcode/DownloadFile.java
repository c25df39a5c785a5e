/*
 * An AsyncTask that downloads an epub from a URL into the library's Download folder, showing
 * progress on the Library's progressDialog. On success, onPostExecute hands the file to the
 * Library to add and open. When a background exception occurs, the path is cleared so nothing
 * opens. The returned string is never read by onPostExecute.
 */
package com.ralsarix.litpubsharedcode;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;

public class DownloadFile extends AsyncTask<String, Integer, String> {			
	private String downloadFilePath;	
	private Library context;

	public DownloadFile(Library context) {
		this.context = context;	
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		context.progressDialog.show();										
	}
		
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		context.progressDialog.setProgress(progress[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);			
		// Skips the dialog and file handling once the activity reports that it is destroyed.
		if(!context.mIsDestroyed) {
			context.progressDialog.dismiss();			
			// nothing was downloaded when the request failed early
			if(downloadFilePath != null) {
				context.addFileToLibraryAndOpenIt(new File(downloadFilePath));
			}
		}
	}
	
	@Override
	protected String doInBackground(String... sUrl) {
		try {
			URL url = new URL(sUrl[0]);            
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			    // An early return leaves downloadFilePath unset, so onPostExecute only dismisses
			    // the dialog.
			    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}			 
			
			String baseName = FilenameUtils.getBaseName(url.toString());			
			String raw = connection.getHeaderField("Content-Disposition");
			String filename = baseName + ".epub";
			
			if(raw != null && raw.indexOf("\"") != -1) {
			    // keep only the name part so the file stays in the download folder
			    filename = new File(raw.split("\"")[1]).getName();
			}
	        
			// Without a Content-Length, as in a chunked reply, this is -1 and the bar stays at 0.
			int fileLength = connection.getContentLength();			
				
			InputStream input = new BufferedInputStream(connection.getInputStream());
			String downloadFolderPath = ConfigurationManager.getLibPath() + "Download";
			downloadFilePath = downloadFolderPath + "/" + filename;
			File file = new File(downloadFolderPath);
			file.mkdirs();
			OutputStream output = new FileOutputStream(downloadFilePath);
	
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// 100L makes the product a long, so large totals do not overflow an int: 51200 of
				// 102400 bytes gives 50.
				publishProgress((int) (100L * total / fileLength));
				output.write(data, 0, count);
			}

			// The streams are closed only on this success path.
			output.flush();
			output.close();
			input.close();
		} catch(Exception e) {
			e.printStackTrace();
			// a part-written file is not opened
			downloadFilePath = null;
		}
		
		return null;

	}
}
