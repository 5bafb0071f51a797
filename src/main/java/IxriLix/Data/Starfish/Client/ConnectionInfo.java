/*
 * Parses a name=value connection string, with pairs separated by semicolons, into a settings
 * object. Parse splits the string, checks the pairs and stores them in a map under lower-cased
 * names. ExtractConfigItem then reads each setting, accepts several alias names for it, applies
 * defaults for port and the two timeouts, and throws when a required item is absent.
 */
package IxriLix.Data.Starfish.Client;

import java.util.HashMap;
import java.util.Map;

public class ConnectionInfo
{
	public String server;
	
	/**
	 * The defaults from Constants stay in place whenever the string omits the item.
	 */
	public int port = Constants.DEFAULT_SERVICE_PORT;
	
	public int connectionTimeout = Constants.DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS;
	
	/**
	 * commandTimeout is the value ClusterRouter passes to each socket proxy it opens.
	 */
	public int commandTimeout = Constants.DEFAULT_SOCKET_SEND_TIMEOUT_IN_MILLISECONDS;
	
	public String database;
	
	public String table;
	
	public String username;
	
	public String password;
	
	/**
	 * These are the alias names for each item; lookups match against the lower-cased names that
	 * Parse stores.
	 */
	private static final String CONFIG_ITEM_SERVER_1 = "server";
	
	private static final String CONFIG_ITEM_SERVER_2 = "data source";
	
	private static final String CONFIG_ITEM_SERVER_3 = "source";
	
	private static final String CONFIG_ITEM_PORT = "port";
	
	private static final String CONFIG_ITEM_CONNECTION_TIMEOUT = "connection timeout";
	
	private static final String CONFIG_ITEM_COMMAND_TIMEOUT = "command timeout";
	
	private static final String CONFIG_ITEM_DATABASE_1 = "database";
	
	private static final String CONFIG_ITEM_DATABASE_2 = "db";
	
	private static final String CONFIG_ITEM_TABLE_1 = "table";
	
	private static final String CONFIG_ITEM_TABLE_2 = "tb";
	
	private static final String CONFIG_ITEM_USERNAME_1 = "username";
	
	private static final String CONFIG_ITEM_USERNAME_2 = "user";
	
	private static final String CONFIG_ITEM_USERNAME_3 = "user id";
	
	private static final String CONFIG_ITEM_PASSWORD_1 = "password";
	
	private static final String CONFIG_ITEM_PASSWORD_2 = "pass";
	
	public static ConnectionInfo Parse(String connectionString) throws Exception
	{
		if (connectionString != null && connectionString != "")
		{
			Map<String, String> config = new HashMap<String, String>();
			
			// String.split drops trailing empty pieces, so a final ';' is accepted, but an empty
			// piece between two ';' fails the length check below.
			String[] conItems = connectionString.split(";");
			for (String conItem : conItems)
			{
				// Exactly one '=' is required: a value containing '=', or an empty value such as
				// 'port=', gives a length other than 2 and throws.
				String[] nameAndValue = conItem.split("=");
				if (nameAndValue.length == 2)
				{
					// Only names are lower-cased; values keep their case, and neither is trimmed,
					// so ' port=1' stores the name ' port'.
					String name = nameAndValue[0].toLowerCase();
					String value = nameAndValue[1];
					
					// A repeated name throws even when it differs only in case, as in
					// 'Port=1;port=2'. Different aliases of one item, such as server and source,
					// are not duplicates, and the first alias checked wins.
					if (config.containsKey(name))
					{
						throw new Exception("the config item '".concat(name).concat("' already exist."));
					}
					
					config.put(name, value);
				}
				else
				{
					throw new Exception("connection string format invalid.");
				}
			}
			
			return ExtractConfigItem(config);
		}
		else
		{
			throw new Exception("connection string is not setting.");
		}
	}
	
	private static ConnectionInfo ExtractConfigItem(Map<String, String> config) throws Exception
	{
		ConnectionInfo conInfo = new ConnectionInfo();
		
		// Aliases are tried in the order server, data source, source; the error message names only
		// the first.
		if (config.containsKey(CONFIG_ITEM_SERVER_1))
		{
			conInfo.server = config.get(CONFIG_ITEM_SERVER_1);
		}
		else if (config.containsKey(CONFIG_ITEM_SERVER_2))
		{
			conInfo.server = config.get(CONFIG_ITEM_SERVER_2);
		}
		else if (config.containsKey(CONFIG_ITEM_SERVER_3))
		{
			conInfo.server = config.get(CONFIG_ITEM_SERVER_3);
		}
		else
		{
			throw new Exception("invalid connection string, config item '".concat(CONFIG_ITEM_SERVER_1).concat("' not find."));
		}
		
		// Integer.parseInt throws NumberFormatException for a non-numeric value, and that
		// exception propagates out of Parse.
		if (config.containsKey(CONFIG_ITEM_PORT))
		{
			conInfo.port = Integer.parseInt(config.get(CONFIG_ITEM_PORT));
		}
		
		if (config.containsKey(CONFIG_ITEM_CONNECTION_TIMEOUT))
		{
			conInfo.connectionTimeout = Integer.parseInt(config.get(CONFIG_ITEM_CONNECTION_TIMEOUT));
		}
		
		if (config.containsKey(CONFIG_ITEM_COMMAND_TIMEOUT))
		{
			conInfo.commandTimeout = Integer.parseInt(config.get(CONFIG_ITEM_COMMAND_TIMEOUT));
		}
		
		if (config.containsKey(CONFIG_ITEM_DATABASE_1))
		{
			conInfo.database = config.get(CONFIG_ITEM_DATABASE_1);
		}
		else if (config.containsKey(CONFIG_ITEM_DATABASE_2))
		{
			conInfo.database = config.get(CONFIG_ITEM_DATABASE_2);
		}
		else
		{
			throw new Exception("invalid connection string, config item '".concat(CONFIG_ITEM_DATABASE_1).concat("' not find."));
		}
		
		if (config.containsKey(CONFIG_ITEM_TABLE_1))
		{
			conInfo.table = config.get(CONFIG_ITEM_TABLE_1);
		}
		else if (config.containsKey(CONFIG_ITEM_TABLE_2))
		{
			conInfo.table = config.get(CONFIG_ITEM_TABLE_2);
		}
		else
		{
			throw new Exception("invalid connection string, config item '".concat(CONFIG_ITEM_TABLE_1).concat("' not find."));
		}
		
		// Username and password are required, like server, database and table; only port and the
		// two timeouts are optional.
		if (config.containsKey(CONFIG_ITEM_USERNAME_1))
		{
			conInfo.username = config.get(CONFIG_ITEM_USERNAME_1);
		}
		else if (config.containsKey(CONFIG_ITEM_USERNAME_2))
		{
			conInfo.username = config.get(CONFIG_ITEM_USERNAME_2);
		}
		else if (config.containsKey(CONFIG_ITEM_USERNAME_3))
		{
			conInfo.username = config.get(CONFIG_ITEM_USERNAME_3);
		}
		else
		{
			throw new Exception("invalid connection string, config item '".concat(CONFIG_ITEM_USERNAME_1).concat("' not find."));
		}
		
		if (config.containsKey(CONFIG_ITEM_PASSWORD_1))
		{
			conInfo.password = config.get(CONFIG_ITEM_PASSWORD_1);
		}
		else if (config.containsKey(CONFIG_ITEM_PASSWORD_2))
		{
			conInfo.password = config.get(CONFIG_ITEM_PASSWORD_2);
		}
		else
		{
			throw new Exception("invalid connection string, config item '".concat(CONFIG_ITEM_PASSWORD_1).concat("' not find."));
		}
		
		return conInfo;
	}
}
