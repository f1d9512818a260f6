/*
 * Implements a Bukkit plugin whose /apt command searches, describes, downloads, enables, disables
 * and reloads other plugins, using a pluginlist table in a JDBC database. Each database method
 * opens a fresh connection with startConnection, works through the shared con/stmt/res fields, and
 * calls stopConnection before it returns, so these calls must not overlap. An install runs
 * downloadPlugin, which looks up the download URL, streams the jar into the plugins folder while
 * hashing it, and compares the SHA-256 with the stored value. It then bumps the download counter
 * and loads the file, and onCommand enables the result. Messages and connection settings come from
 * the config that loadConfig fills with defaults when the plugin is enabled.
 */
package com.daldelio.mineapt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HexFormat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class MineAPT extends JavaPlugin {
	
       
    /**
     * Shared JDBC state: startConnection sets con and stmt, stopConnection closes them, and res
     * holds the result set the current method is reading. Every database method reuses these
     * fields, so two calls in flight at once would close each other's connection.
     */
    Connection con = null;
    Statement stmt;  
    ResultSet res;
    
               
	
	@Override
	public void onEnable() {
    
        
		// Defaults must be registered before the config is read below for the metrics flag, and
		// later for every message key.
		loadConfig();
		System.out.println("["+getDescription().getName()+"] "+"Plugin by "+getDescription().getAuthors());
    	
       
        // Metrics is only created when allowpluginmetrics is true. Any exception from its
        // construction or start is caught and logged, so enabling still goes on to register the
        // listener.
        if(getConfig().getBoolean("config.allowpluginmetrics")){
        	try {
        		
        		Metrics metrics = new Metrics(this);
        		metrics.start();
        		System.out.println("[MineCoupon] PluginMetrics enabled.");
        		
        		} catch (java.lang.Exception e) {
        			System.out.println("[MineCoupon] Failed to activate PluginMetrics.");
        		}
        	}
        else System.out.println("[MineCoupon] PluginMetrics disabled.");
		   
		getServer().getPluginManager().registerEvents(new MineAPTListener(this), this);
		
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("apt")) {
        	if(args.length==0) {
        			sender.sendMessage(ChatColor.GREEN + "-----------------------------------------------------");
                	sender.sendMessage(ChatColor.GREEN + getDescription().getFullName()+" by "+getDescription().getAuthors());
                	sender.sendMessage(ChatColor.GREEN + "Type /apt help for help");
                	sender.sendMessage(ChatColor.GREEN + "Type /apt perms for permissions");
                	sender.sendMessage(ChatColor.GREEN + "-----------------------------------------------------");
                	return true;
                	}

        	if(args.length>0) {
        		if(args[0].equalsIgnoreCase("help")) {
        			sender.sendMessage(ChatColor.GREEN + "Search plugins: /apt search <search>");
        			sender.sendMessage(ChatColor.GREEN + "Plugin description: /apt desc <pluginname>");
        			sender.sendMessage(ChatColor.GREEN + "Install plugins: /apt install <pluginname>");
        			sender.sendMessage(ChatColor.GREEN + "Enable plugins: /apt enable <pluginname>");
        			sender.sendMessage(ChatColor.GREEN + "Disable plugins: /apt disable <pluginname>");
        			sender.sendMessage(ChatColor.GREEN + "Reload plugins: /apt reload <pluginname>");
                	return true;
        			}
        		if(args[0].equalsIgnoreCase("perms")) {
        			sender.sendMessage(ChatColor.GREEN + "Allow users to seach for plugins: mineapt.search");
        			sender.sendMessage(ChatColor.GREEN + "Allow users to show the description: mineapt.description");
        			sender.sendMessage(ChatColor.GREEN + "Allow users to install plugins: mineapt.install");
        			sender.sendMessage(ChatColor.GREEN + "Allow users to enable plugins: mineapt.enable");
        			sender.sendMessage(ChatColor.GREEN + "Allow users to disable plugins: mineapt.disable");
        			sender.sendMessage(ChatColor.GREEN + "Allow users to reload plugins: mineapt.reload");
        			sender.sendMessage(ChatColor.GREEN + "Check for updates at join: mineapt.checkupdate");
        			return true;
        			}
        		if(args[0].equalsIgnoreCase("search")) {
        			if((sender instanceof Player)&&(!permCheck((Player)sender,"mineapt.search"))){
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nopermission"));
        				return true;
        				}
        			// Exactly one argument is required, so a term with a space such as "/apt
        			// search world edit" arrives as three args and gets the syntax message.
        			if(args.length!=2) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.syntax")+" /apt search <search>");
        				return true;
        				}
        			search(sender,args[1]);
        			return true;
        			}
        		if(args[0].equalsIgnoreCase("desc")||args[0].equalsIgnoreCase("description")) {
        			if((sender instanceof Player)&&(!permCheck((Player)sender,"mineapt.description"))){
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nopermission"));
        				return true;
        				}
        			if(args.length!=2) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.syntax")+" /apt desc <pluginname>");
        				return true;
        				}
        			sender.sendMessage(ChatColor.GREEN + "MineAPT Plugin Description");
        			sender.sendMessage(ChatColor.GREEN + "-----------------------------------------------------");
        			// This one-argument getDescription is the database lookup below, not
        			// JavaPlugin's no-argument getDescription(). It returns null when no approved
        			// title matches or when the query fails.
        			String description = getDescription(args[1]);
        			sender.sendMessage(description == null ? ChatColor.RED + getConfig().getString("config.errormessages.nopluginfound") : ChatColor.GREEN + description);
        			sender.sendMessage(ChatColor.GREEN + "-----------------------------------------------------");
        			return true;
        			}
        		if(args[0].equalsIgnoreCase("install")) {
        			if((sender instanceof Player)&&(!permCheck((Player)sender,"mineapt.install"))){
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nopermission"));
        				return true;
        				}
        			if(args.length!=2) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.syntax")+" /apt install <pluginname>");
        				return true;
        				}
        			// downloadPlugin has already sent its own error to the sender. A null here
        			// covers lookup, download, hash and load failures, and only in that case is
        			// installfailed added. A non-null plugin is loaded but not yet enabled, so it
        			// is enabled here.
        			Plugin plug = downloadPlugin(sender,args[1]);
        			if(plug == null) sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.installfailed"));
        			else {
        				getServer().getPluginManager().enablePlugin(plug);
        				sender.sendMessage(ChatColor.GREEN + getConfig().getString("config.messages.installsuccessfull"));
        			}
        			return true;
        			}
        		if(args[0].equalsIgnoreCase("disable")) {
        			if((sender instanceof Player)&&(!permCheck((Player)sender,"mineapt.disable"))){
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nopermission"));
        				return true;
        				}
        			if(args.length!=2) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.syntax")+" /apt disable <pluginname>");
        				return true;
        				}
        			// Any exception thrown while disabling is turned into the disablefailed
        			// message, and the success message is skipped.
        			try {
        				disablePlugin(args[1]);
        				sender.sendMessage(ChatColor.GREEN + getConfig().getString("config.messages.disablesuccessfull"));
        				}
        			catch(Exception e) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.disablefailed"));
        				}
        			return true;
        			}
        		if(args[0].equalsIgnoreCase("enable")) {
        			if((sender instanceof Player)&&(!permCheck((Player)sender,"mineapt.enable"))){
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nopermission"));
        				return true;
        				}
        			if(args.length!=2) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.syntax")+" /apt enable <pluginname>");
        				return true;
        				}
        			try {
        				enablePlugin(args[1]);
        				sender.sendMessage(ChatColor.GREEN + getConfig().getString("config.messages.enablesuccessfull"));
        				}
        			catch(Exception e) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.enablefailed"));
        				}
        			return true;
        			}
        		if(args[0].equalsIgnoreCase("reload")) {
        			if((sender instanceof Player)&&(!permCheck((Player)sender,"mineapt.reload"))){
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nopermission"));
        				return true;
        				}
        			if(args.length!=2) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.syntax")+" /apt reload <pluginname>");
        				return true;
        				}
        			// Reload disables and then enables the same already-loaded plugin object and
        			// does not read the jar again. If disabling throws, enabling is skipped and
        			// reloadfailed is shown.
        			try {
        				disablePlugin(args[1]);
        				enablePlugin(args[1]);
        				sender.sendMessage(ChatColor.GREEN + getConfig().getString("config.messages.reloadsuccessfull"));
        				}
        			catch(Exception e) {
        				sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.reloadfailed"));
        				}
        			return true;
        			}
        }
        	
        	
        }
		// Reached when the command name is not "apt" or when the first argument matches no
		// subcommand.
		sender.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.syntax")+" /apt");
		return true;
	}
	
	/**
	 * Operators always pass. Everyone else passes only with the given permission, so this is the
	 * same as isOp() || hasPermission(permission).
	 */
	public boolean permCheck(Player player, String permission) {
        if(!player.isOp()){
                if(!player.hasPermission(permission)) return false;
                else return true;
        }
        return true;
	}
	
	/**
	 * Errors are only printed. On failure, con and stmt keep their previous values (null on the
	 * first call, or the objects closed by the last stopConnection), so the caller's next
	 * statement call throws into its own catch.
	 */
	private void startConnection() {
	    try {
	    	
	    	con = DriverManager.getConnection(getConfig().getString("config.database.url"), getConfig().getString("config.database.user"),getConfig().getString("config.database.password"));
	    	
	    	stmt = con.createStatement();

	    }  catch (Exception e) { 
	    	System.err.println(e);
	    	} 
	   }
	   
	/**
	 * Under JDBC, closing the statement also closes the result set it produced, and res is cleared
	 * so no old rows stay referenced. If stmt.close() throws, con.close() is skipped and the
	 * exception is only printed.
	 */
	private void stopConnection() {
		try {
			stmt.close();
			con.close();
			res=null;
		}
		catch (Exception e) { 
	    	System.err.println(e);
	    	}
	   }
	
        
    /**
     * Fetches every approved row and filters in Java. A row matches when title, tag1, tag2, tag3
     * or author equals the term ignoring case; there is no partial matching. Hits are numbered
     * from 1, for example "1 - Title - Author", then "2 - ...". With no hits, nothingfound is
     * printed between the rule lines. stopConnection runs after the try whether or not an
     * exception was caught.
     */
    public void search(CommandSender player, String search){
        int counter=0;     
        startConnection();
    	try {
    		res = stmt.executeQuery( "SELECT * FROM `pluginlist` WHERE approved = true"); 
    		
            player.sendMessage(ChatColor.GREEN + "MineAPT Plugin Search");
            player.sendMessage(ChatColor.GREEN + "-----------------------------------------------------");
            while(res.next()){
            	
            		// The || chain short-circuits left to right, so later columns are only read
            		// while earlier ones have not matched.
            		if(res.getBoolean("approved")&&(res.getString("title").equalsIgnoreCase(search)||res.getString("tag1").equalsIgnoreCase(search)||res.getString("tag2").equalsIgnoreCase(search)||res.getString("tag3").equalsIgnoreCase(search)||res.getString("author").equalsIgnoreCase(search))){
            			counter++;
            			player.sendMessage(ChatColor.GREEN + ""+counter+" - "+res.getString("title")+" - "+res.getString("author"));
            			}
            	}
            if(counter==0) player.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nothingfound"));
            player.sendMessage(ChatColor.GREEN + "-----------------------------------------------------");
    		
    		
	    } catch (Exception e) { 
	    	System.err.println(e);
	    	}
    	stopConnection();
    }
    
    /**
     * Returns dl_url from the first approved row whose title equals plugin ignoring case, or null
     * when nothing matches or the query throws. The value is copied into a local before
     * stopConnection, because closing the statement closes res. Each return path closes the
     * connection itself.
     */
    public String getDLURL(String plugin){
    	startConnection();
    	try {
    		res = stmt.executeQuery( "SELECT * FROM `pluginlist` WHERE approved = true"); 
    		
            
            while(res.next()){
            		if(res.getBoolean("approved")&&res.getString("title").equalsIgnoreCase(plugin)){
            			String help = res.getString("dl_url");
            			stopConnection();
            			return help;
            			}
            	}
            stopConnection();
            return null;
		
	    } catch (Exception e) { 
	    	System.err.println(e);
	    	stopConnection();
	    	return null;
	    	}
		
    }
    
    /**
     * Same scan and return rules as getDLURL, but returns the description column.
     */
    public String getDescription(String plugin){
    	startConnection();
    	try {
    		res = stmt.executeQuery( "SELECT * FROM `pluginlist` WHERE approved = true"); 
    		
            
            while(res.next()){
            		if(res.getBoolean("approved")&&res.getString("title").equalsIgnoreCase(plugin)){
            			String help = res.getString("description");
            			stopConnection();
            			return help;
            			}
            	}
            stopConnection();
            return null;
		
	    } catch (Exception e) { 
	    	System.err.println(e);
	    	stopConnection();
	    	return null;
	    	}
		
    }
    
    /**
     * Unlike the scans above, the title is compared in SQL through a bound parameter, so matching
     * follows the database's own comparison rules rather than equalsIgnoreCase. Returns the first
     * row's sha256, or null when there is no row. Exceptions reach the caller, and the finally
     * block closes the shared connection on both paths.
     */
    public String getSHA256(String plugin) throws Exception {
    	startConnection();
    	try {
    		PreparedStatement select = con.prepareStatement("SELECT `sha256` FROM `pluginlist` WHERE approved = true AND `title` = ?");
    		select.setString(1, plugin);
    		res = select.executeQuery();
    		return res.next() ? res.getString("sha256") : null;
    		}
    	finally {
    		stopConnection();
    		}
    }
    
    /**
     * Looks the plugin up by its loaded name and passes the result straight to the plugin manager.
     * Any exception reaches the catch in onCommand.
     */
    public void disablePlugin(String plugin){
    	getServer().getPluginManager().disablePlugin(getServer().getPluginManager().getPlugin(plugin));
    	}
    
    public void enablePlugin(String plugin){
    	getServer().getPluginManager().enablePlugin(getServer().getPluginManager().getPlugin(plugin));
    	}
    
    /**
     * Finds the first approved row with a matching title and writes dl_counter plus one under that
     * row's ID, so a stored 41 becomes '42'. The loop also stops once the connection reports
     * closed.
     */
    public void incrementDownloadCounter(String plugin){
    	startConnection();
    	try {
    		res = stmt.executeQuery( "SELECT * FROM `pluginlist` WHERE approved = true");
    		while((res.next())&&(!con.isClosed())){
    			if(res.getBoolean("approved")&&res.getString("title").equalsIgnoreCase(plugin)) {
    				// The UPDATE runs on the same Statement that produced res. Under JDBC,
    				// executing on a Statement closes its open result set, so the method stops
    				// iterating and returns straight after.
    				stmt.execute("UPDATE `pluginlist` SET `dl_counter` = '"+(res.getInt("dl_counter")+1)+"' WHERE `ID` ="+res.getInt("ID"));
    				stopConnection();
    				return;
    				}
    			}
		} catch (Exception e) {
			System.err.println(e);
			stopConnection();
			}
    	
    	}
    	
    
    
    /**
     * The local file is named after the last path segment of the URL, so ".../files/Foo.jar" is
     * saved as plugins/Foo.jar and replaces any file with that name. Bytes are written and hashed
     * in the same loop, so the digest covers exactly what reached disk. A hash mismatch or read
     * error deletes the file and rethrows to the outer catch, which reports downloadfailed and
     * returns null. On success the method reports size and time, bumps the counter and loads the
     * jar.
     */
    public Plugin downloadPlugin (CommandSender player, String plugin) {
    	
    	try {
		    String dl_url = getDLURL(plugin);
		    if(dl_url==null) {
		    	player.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.nopluginfound"));
		    	return null;
		    }
		    // String.split drops trailing empty strings, so "a/b/" yields ["a","b"] and the file
		    // is named b.
		    String[] name = dl_url.split("/");
		    long time = System.currentTimeMillis();
		    
		    player.sendMessage(ChatColor.GREEN + getConfig().getString("config.messages.download.connecting"));
		    URL url = new URL(dl_url);
		    url.openConnection();
	
		// Use InputStream to read from URL
		    InputStream reader = url.openStream();
		    System.out.println("plugins"+File.separator+name[name.length-1]);
		    File plugin_file = new File("plugins"+File.separator+name[name.length-1]);
		// Use FileOutputStream to write to filename
		    FileOutputStream writer = new FileOutputStream(plugin_file);
		    name=null;
			// 153600 bytes is 150 × 1024, the 150KB block size named in the readingdetails
			// message.
			byte[] buffer = new byte[153600];
			int totalBytesRead = 0;
			int bytesRead = 0;
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			
			player.sendMessage(ChatColor.GREEN + getConfig().getString("config.messages.download.readingdetails"));
			
			// try-with-resources on the existing variables closes both streams when the block
			// exits, before the catch runs, so the file is already closed when delete is
			// attempted.
			try (reader; writer) {
			// read returns -1 at end of stream. With a non-empty buffer it does not return 0, so
			// the loop ends only at end of stream.
			while ((bytesRead = reader.read(buffer)) > 0) {  
			   writer.write(buffer, 0, bytesRead);
			   digest.update(buffer, 0, bytesRead);
			   buffer = new byte[153600];
			   totalBytesRead += bytesRead;
			   }
			// HexFormat.of() writes lowercase hex, and equalsIgnoreCase also accepts an uppercase
			// stored hash. If getSHA256 returns null, the comparison is false and the
			// SecurityException is thrown, so a plugin with no stored hash is never kept.
			if(!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(getSHA256(plugin))) throw new SecurityException(plugin_file+": wrong SHA-256");
			}
			catch(Exception e) {
				plugin_file.delete();
				throw e;
				}
		
			long endTime = System.currentTimeMillis();
			String send = getConfig().getString("config.messages.download.downloadfinished");
			// Fills the placeholders, so 307200 bytes in 850 ms gives "Done. 307200 bytes read
			// (850 milliseconds)." with the default text.
			send = send.replace("%bytes%", new Integer(totalBytesRead).toString());
			send = send.replace("%time%", new Long((endTime - time)).toString());
			
			player.sendMessage(ChatColor.GREEN + send);    
	
			
			writer.close();
			reader.close();
			
			incrementDownloadCounter(plugin);
			
			// loadPlugin only loads the jar; enabling it is left to the caller.
			return getServer().getPluginManager().loadPlugin(plugin_file);
		    }
		catch(Exception e) {
	    	player.sendMessage(ChatColor.RED + getConfig().getString("config.errormessages.downloadfailed"));
	    	System.err.println(e);
	    	return null;
	    	}
		}
	/**
	 * addDefault registers fallback values. copyDefaults(true) copies any missing keys into the
	 * live config so that saveConfig writes them to disk, and values the user has already set are
	 * kept. The config.update keys get defaults here but are not read in this class.
	 */
	private void loadConfig(){

		 getConfig().options().header("MINEAPT CONFIGURATION");
	        
	    	// ADD DEFAULTS
	    	getConfig().addDefault("config.messages.installsuccessfull", "The plugin has been installed successfully.");
	    	getConfig().addDefault("config.messages.disablesuccessfull", "The plugin has been disabled successfully.");
	    	getConfig().addDefault("config.messages.enablesuccessfull", "The plugin has been enabled successfully .");
	    	getConfig().addDefault("config.messages.reloadsuccessfull", "The plugin has been reloaded successfully.");
	    	getConfig().addDefault("config.messages.download.connecting", "Connecting to download...");
	    	// This text only describes the buffer size in downloadPlugin; changing one does not
	    	// change the other.
	    	getConfig().addDefault("config.messages.download.readingdetails", "Reading jar file 150KB blocks at a time.");
	    	getConfig().addDefault("config.messages.download.downloadfinished", "Done. %bytes% bytes read (%time% milliseconds).");
	    	
	    	getConfig().addDefault("config.errormessages.nothingfound", "No matching plugins found.");
	    	getConfig().addDefault("config.errormessages.installfailed", "There was an erroy while installing the plugin.");
	    	getConfig().addDefault("config.errormessages.disablefailed", "There was an erroy while disable the plugin.");
	    	getConfig().addDefault("config.errormessages.enablefailed", "There was an erroy while enable the plugin.");
	    	getConfig().addDefault("config.errormessages.downloadfailed", "There was an erroy while downloading the plugin.");
	    	getConfig().addDefault("config.errormessages.installfailed", "There was an erroy while installing the plugin.");
	    	getConfig().addDefault("config.errormessages.reloadfailed", "An error occured while downloading the plugin.");
	    	getConfig().addDefault("config.errormessages.nopluginfound", "The plugin was not found.");
	    	getConfig().addDefault("config.errormessages.nopermission", "You don't have the required permissons.");
	    	getConfig().addDefault("config.errormessages.syntax", "Wrong syntax. Usage:");
	    	
	    	getConfig().addDefault("config.update.message.check", "Check for updates ... ");
			getConfig().addDefault("config.update.message.newupdate", "A newer Version is available.");
			getConfig().addDefault("config.update.message.noupdate", "MineAPT is up to date.");
			getConfig().addDefault("config.update.message.developementbuild", "You are using a developementbuild.");
			getConfig().addDefault("config.update.message.error", "Check for updates failed.");
			getConfig().addDefault("config.update.url", "https://update.example/mineapt/version.txt");
			
			// These three values are passed unchanged to DriverManager.getConnection in
			// startConnection.
			getConfig().addDefault("config.database.url", "jdbc:mysql://db.example:3306/mineapt");
			getConfig().addDefault("config.database.user", "<db-user>");
			getConfig().addDefault("config.database.password", "<db-password>");
			
			getConfig().addDefault("config.allowpluginmetrics", true);
	    	
	    	// ENABLE COPY OF DEFAULTS
	    	getConfig().options().copyDefaults(true);
	    	// SAVE CONFIG
	    	saveConfig();

	    }

}
