/*
 * sendText stores the destination, text and listener, then schedules the sender. When the
 * scheduler calls onIdle with event 0, doSend opens a MessageConnection and sends one text
 * message. It reports 0 on success and 106 on IOException to the listener. A SecurityException
 * instead emits the permission error text through MainCanvas and skips the listener. The
 * connection is closed whenever it was opened, and errors on close are ignored.
 */
package aldadex.wab.cache;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.Focusable;
import unnamed.SmsListener;
import unnamed.TaskScheduler;

/**
 * Sends one text message. The send is deferred through TaskScheduler as event 0 and runs in
 * onIdle.
 */
public class SmsSender
implements Focusable
{
	private String url;

	private String text;

	private SmsListener listener;

	private MessageConnection connection;


	/**
	 * Instances are created only through sendText, which fills the fields and schedules the send.
	 */
	private SmsSender()
	{
		this.url = null;
		this.text = null;
		this.listener = null;
		this.connection = null;
	}


	public static SmsSender sendText(String url, String content, SmsListener listener)
	{
		SmsSender sender = new SmsSender();

		sender.url = url;
		sender.text = content;
		sender.listener = listener;

		TaskScheduler.schedule(sender, 0, null, 0, false);

		return sender;
	}


	private void doSend()
	{
		try
		{
			connection = (MessageConnection) Connector.open(url);

			TextMessage message = (TextMessage) connection.newMessage("text");
			// The same URL serves as connection locator and as message address.
			message.setAddress(url);
			message.setPayloadText(text);

			connection.send(message);

			notifyListener(0);
		}
		catch (IOException e)
		{
			notifyListener(106);
		}
		catch (SecurityException e)
		{
			MainCanvas.instance.emitChars(MainCanvas.smsPermissionErrorText.toCharArray(), true, false);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}


	public void onIdle(int eventType, Object payload)
	{
		switch (eventType)
		{
			case 0:
				doSend();
				break;
		}
	}


	private void notifyListener(int result)
	{
		if (listener != null)
		{
			listener.showErrorCode(this, result);
		}
	}
}
