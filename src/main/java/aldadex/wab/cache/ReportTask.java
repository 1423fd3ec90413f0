package aldadex.wab.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import unnamed.Output;

/**
 * Uploads a file of the phone: a plain HTTP POST of its bytes to url (the name of the file in the
 * header X-File-Name). The body of the answer is the URL the server keeps the file at. Output
 * hears writeInts(context, bytes sent, file size) as it goes, then writeBytes(context, that URL)
 * or, when the upload fails, writeString(context, why).
 * CacheSession.postRequest hands on the upload URL (the 303 action's key 69) first and the file
 * (a file:/// URL) second.
 */
public class ReportTask extends Thread
{
	private final Output output;
	private final String url;
	private final String fileName;
	private final Object context;

	public ReportTask(Output output, String url, String fileName, Object context)
	{
		this.output = output;
		this.url = url;
		this.fileName = fileName;
		this.context = context;
	}

	public void run()
	{
		FileConnection file = null;
		HttpConnection http = null;
		InputStream in = null;
		OutputStream out = null;

		try
		{
			file = (FileConnection) Connector.open(fileName, Connector.READ);
			int total = (int) file.fileSize();
			in = file.openInputStream();

			http = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			http.setRequestMethod(HttpConnection.POST);
			http.setRequestProperty("Content-Type", "application/octet-stream");
			http.setRequestProperty("Content-Length", String.valueOf(total));
			http.setRequestProperty("X-File-Name", file.getName());
			out = http.openOutputStream();

			byte[] buffer = new byte[4096];
			int sent = 0;
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
				sent += n;
				output.writeInts(context, sent, total);
			}
			out.close();
			out = null;

			if (http.getResponseCode() != HttpConnection.HTTP_OK)
			{
				throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
			}

			InputStream answer = http.openInputStream();
			ByteArrayOutputStream location = new ByteArrayOutputStream();
			while ((n = answer.read(buffer)) > 0)
			{
				location.write(buffer, 0, n);
			}
			answer.close();
			output.writeBytes(context, location.toByteArray(), 0, location.size());
		}
		catch (Exception ex)
		{
			output.writeString(context, ex.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (file != null)
					file.close();
				if (http != null)
					http.close();
			}
			catch (IOException ex)
			{
			}
		}
	}
}
