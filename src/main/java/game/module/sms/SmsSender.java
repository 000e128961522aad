/*
 * Sends a byte payload as one binary SMS through the Wireless Messaging API. It opens a message
 * connection to the address, adding the port only when it is nonzero, sends the message, and
 * closes the connection in the finally block. Returns true only when send returned without
 * throwing; every failure silently yields false.
 */
package game.module.sms;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public class SmsSender 
{
	///////////////////////////////////////////////////////////////////////////////
	//								 	发送字节消息							   //
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * 发送字节消息
	 * @param data 消息内容
	 * @param address 目的地址
	 * @param port	  端口
	 * @return 成功返回true
	 */
	public static boolean send(byte[] data, String address, int port)
    {
        boolean validate = false;
        MessageConnection messageConn = null;

		try 
		{
			// 创建短信连接
	        String url = port != 0 ? "sms://" + address + ":" + port : "sms://" + address;
			messageConn = (MessageConnection) Connector.open(url);
			
			// 发送短信
            BinaryMessage msg = (BinaryMessage) 
            	messageConn.newMessage(MessageConnection.BINARY_MESSAGE);
            msg.setPayloadData(data);
            messageConn.send(msg);
            // Set only after send has returned normally.
            validate = true;
		} catch (Exception e)
		{}
		finally
		{
			// Errors while closing are ignored and do not change the result.
			try
            {
                if(messageConn != null)
                {
                	messageConn.close();
                }
            }
			catch(IOException io){}
		}
		
		return validate;

	}
}
