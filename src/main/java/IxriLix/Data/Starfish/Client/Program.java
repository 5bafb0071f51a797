/*
 * Demo that repeatedly opens a client, then sets, reads, deletes and rereads one key, printing
 * each status and value.
 */
package IxriLix.Data.Starfish.Client;

import IxriLix.Data.Starfish.Core.GetOperationInfo;
import IxriLix.Data.Starfish.Core.OperationStatus;

public class Program
{
	/**
	 * The loop ends only when an exception escapes, and that exception is printed; a fresh client
	 * is opened and closed on every pass.
	 */
	public static void main(String[] args)
	{
		try
		{
			while (true)
			{
				// The first argument, if given, replaces the built-in connection string.
				StarfishClient client = new StarfishClient(args.length > 0 ? args[0] : "server=192.168.6.62;port=7778;username=starfish_user;password=PASSWORD_PLACEHOLDER;database=sample_db;table=cookie_mapping;command timeout=5000");
				
				client.open();
				
				byte[] key = "test_key".getBytes();
				byte[] value = "test_value".getBytes();
				
				OperationStatus status = client.set(key, value);
				System.out.println("set value: ".concat(byteArrayToString(value)));
				System.out.println("set operation status: ".concat(String.valueOf(status)));
				
				
				GetOperationInfo getInfo = client.get(key);
				System.out.println("get operation status: ".concat(String.valueOf(getInfo.status)));
				System.out.println("get value: ".concat(byteArrayToString(getInfo.value)));
				
				status = client.delete(key);
				System.out.println("delete operation status: ".concat(String.valueOf(status)));
				
				
				// Reads the key again after the delete; a null value prints as an empty string.
				getInfo = client.get(key);
				System.out.println("get operation status: ".concat(String.valueOf(getInfo.status)));
				System.out.println("get value: ".concat(byteArrayToString(getInfo.value)));
				
				client.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Formats the signed byte values and leaves a trailing comma, so bytes {1,-2} give "[1,-2,]";
	 * null gives an empty string.
	 */
	static String byteArrayToString(byte[] data)
	{
		if (data == null)
		{
			return "";
		}
		
		String text = "[";
		for (int i=0; i<data.length; ++i)
		{
			text = text.concat(String.valueOf(data[i])).concat(",");
		}
		text = text.concat("]");
		
		return text;
	}
}
