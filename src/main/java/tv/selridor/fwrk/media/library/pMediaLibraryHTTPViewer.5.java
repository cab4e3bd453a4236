/*
 * Starts a media-library HTTP viewer, checks the Java and OS environment, opens one or more
 * library folders and manages a Windows tray icon whose menu opens the local HTTP or HTTPS page or
 * shuts the server down. main parses arguments from two configuration properties and then from the
 * real command line, and opens libraries in priority order. It then builds the tray menu, creates
 * the shutdown file and schedules a version check that repeats daily. All methods share static
 * state: the server, the tray icon, the last Wi-Fi address shown, the open viewers and the parsed
 * version. stop closes the viewers and the server, and shutdown shows a notice and then runs stop
 * and framework exit on a daemon thread.
 */
package tv.selridor.fwrk.media.library;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import javax.swing.ImageIcon;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.runtime.pUsage;
import tv.selridor.ptools.runtime.pUsageArg;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * openLibrary creates one instance per accepted library folder, while the server, tray and version
 * state are static and shared by every instance.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	//===============================
	public static pBooleanUsageArg UARG_HTTP_FILE_CACHE =
	//===============================
	new pBooleanUsageArg(
		"http-file-cache",
		null,
		"Caches static files in memory for faster HTTP streaming (default is on/true).",
		true
	);

	//=================================
	private static pStringUsageArg UARG_HTTP_RESOURCE_HOME =
	//=================================
	new pStringUsageArg(
		"http-resource-home",
		null,
		"Folder for resource .js and .css files (default is null, which means resources are found from JAR file)."
	);

	//====================================
	public static final pConfigProperty PROP_LIBRARIES_OPEN =
	//====================================
	new pConfigProperty(
		"server.(${ID}).libraries.open",
		System.getProperty("user.home").concat("/Music/GMS-Library"),
		true,
		false,
		true,
		false
	);

	//================================
	private static final pConfigProperty PROP_TRAY_START_TEXT =
	//================================
	new pConfigProperty(
		"tray.(*).start.text",
		"Selridor Media Server starting...",
		true, false, false, false, false
	);

	//===============================
	private static final pConfigProperty PROP_TRAY_STOP_TEXT =
	//===============================
	new pConfigProperty(
		"tray.(*).stop.text",
		"Selridor Media Server shutting down...",
		true, false, false, false, false
	);

	//===================================
	private static final pConfigLongProperty PROP_TRAY_STOP_SLEEP_MS =
	//===================================
	new pConfigLongProperty(
		"tray.(*).stop.sleep.ms",
		2000L,
		0L,   				/* min */
		30000L,   			/* max */
		true,
		true,
		true,
		false
	);

	//================================
	private static final pConfigProperty PROP_TRAY_OPEN_TEXT =
	//================================
	new pConfigProperty(
		"tray.(open).text",
		"Open Selridor Media Server...",
		true, false, false, false, false
	);

	//================================
	private static final pConfigProperty PROP_TRAY_OPEN_HTTPS_TEXT =
	//================================
	new pConfigProperty(
		"tray.(open.https).text",
		"Open Selridor Media Server (on HTTPS)...",
		true, false, false, false, false
	);

	//================================
	private static final pConfigProperty PROP_TRAY_EXIT_TEXT =
	//================================
	new pConfigProperty(
		"tray.(exit).text",
		"Shutdown",
		true, false, false, false, false
	);

	//===================================================
	private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers =
	//===================================================
	new ArrayList<pMediaLibraryHTTPViewer>(1);

	//============================================
	private static pHTTPServerObject m_server; 
	//============================================

	//================================================
	private static TrayIcon m_data_tray_icon;
	//================================================

	//===========================
	private static String m_data_wifi;
	//===========================

	//==========================================
	private final static pJmDNS m_data_jmdns =
	//==========================================
	new pJmDNS();

	//===================================
	private static pProperties m_props_version;
	//===================================

	//================================
	private static String VERSION_NEW;
	//================================




	//=====================================
	public static String getWifiHostAddress()
	//=====================================
	{
		// Any exception while walking the interfaces is swallowed, so the caller gets null just as
		// when no wireless interface is found.
		try
		{
			java.util.Enumeration<java.net.NetworkInterface> nets = java.net.NetworkInterface.getNetworkInterfaces();

			while (nets.hasMoreElements())
			{
				java.net.NetworkInterface netint = nets.nextElement();

				// Matching uses the lower-cased display name, so "Wireless Network Adapter" or
				// "WiFi Adapter" match, and a wireless interface with another display name is not
				// considered.
				String i_display = netint.getDisplayName().toLowerCase();

				if (i_display.indexOf("wireless")  >= 0 ||
				    i_display.indexOf("wifi")      >= 0
				)
				{
					java.util.Enumeration<java.net.InetAddress> inetAddresses = netint.getInetAddresses();

					while (inetAddresses.hasMoreElements())
					{
						java.net.InetAddress inetAddress = inetAddresses.nextElement();

						// IPv6 addresses are skipped, so the first IPv4 address of the first
						// matching interface, in enumeration order, is returned.
						if ( ! (inetAddress instanceof java.net.Inet6Address))
						{
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch(Exception e) {}

		return null;
	}


	//=========================================
	protected static void createSystemTrayMenu()
	//=========================================
	{
		// The tray exists only on Windows; for example "Windows 10" lower-cased contains
		// "windows", while any other OS returns before touching AWT.
		if ((System.getProperty("os.name").toLowerCase()).contains("windows") == false)
		{
			return;
		}

		// Nothing is built until createSystemTrayIcon has set the icon, so the icon must be
		// created before the menu.
		if (m_data_tray_icon != null)
		{
			String i_new = getWifiAddressAsString();

			// The rebuild is skipped only when the address is unchanged, non-null and a menu
			// already exists; with no Wi-Fi address the menu is rebuilt on every call.
			if (
				pString.equals(m_data_wifi, i_new) &&
				i_new != null &&
				m_data_tray_icon.getPopupMenu() != null
			)
			{
				return;
			}

			java.awt.PopupMenu popup            = new java.awt.PopupMenu();
			pConfigHandler i_config		      = new pConfigHandler(pMediaLibraryHTTPViewer.class);

			java.awt.MenuItem	open		      = new java.awt.MenuItem(
														i_config.getString(PROP_TRAY_OPEN_TEXT)
												      );

			java.awt.MenuItem	open_https	= new java.awt.MenuItem(
														i_config.getString(PROP_TRAY_OPEN_HTTPS_TEXT)
												      );

			java.awt.MenuItem	exitItem		= new java.awt.MenuItem(
														i_config.getString(PROP_TRAY_EXIT_TEXT)
												      );

			// The new address is stored before the menu is built, so the next call compares
			// against what this menu shows.
			m_data_wifi = i_new;

			popup.add(open);
			popup.add(open_https);

			if (m_data_wifi != null)
			{
				popup.addSeparator();
				// This item only displays the address and has no listener, so clicking it does
				// nothing.
				popup.add(new java.awt.MenuItem("Wifi Address: ".concat(m_data_wifi)));
			}

			popup.addSeparator();
			popup.add(exitItem);

			m_data_tray_icon.setPopupMenu(popup);

			open.addActionListener
			(
				new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						try
						{
							pDesktop.getDefaultInstance().browse
							(
								pURLUtil.create
								(
									"http://localhost:".concat
									(
										String.valueOf(pHTTPServerUtil.getNormalPort(m_server.getServer()))
									)
								)
							);
						}
						catch(Throwable ex)
						{
							if (pStaticTraceImpl.isErrorEnabled())
							{
								pStaticTraceImpl.error
								(
									"MediaLibraryHTTPViewer",
									"Failed to execute system tray \"open\" menu",
									ex
								);
							}
						}
					}
				}
			);


			open_https.addActionListener
			(
				new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						try
						{
							pDesktop.getDefaultInstance().browse
							(
								pURLUtil.create
								(
									"https://localhost:".concat
									(
										String.valueOf(pHTTPServerUtil.getSecurePort(m_server.getServer()))
									)
								)
							);
						}
						catch(Throwable ex)
						{
							if (pStaticTraceImpl.isErrorEnabled())
							{
								pStaticTraceImpl.error
								(
									"MediaLibraryHTTPViewer",
									"Failed to execute system tray \"open-https\" menu",
									ex
								);
							}
						}
					}
				}
			);

			exitItem.addActionListener
			(
				new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						// The "menu" label only identifies the caller in the shutdown log line.
						shutdown("menu");
					}
				}
			);
		}
	}

	//==========================================
	protected static void createSystemTrayIcon()
	//==========================================
	{
		if ((System.getProperty("os.name").toLowerCase()).contains("windows") == false)
		{
			return;
		}

		// The icon is created once; later calls, one per opened library, find it set and do
		// nothing.
		if (m_data_tray_icon == null)
		{
			// On an unsupported tray the method warns and returns with the icon still null, so
			// createSystemTrayMenu builds nothing either.
			if ( ! SystemTray.isSupported())
			{
				if (pStaticTraceImpl.isWarningEnabled())
				{
					pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "SystemTray is not supported");
				}

				return;
			}

			Class<?> i_class = pMediaUtil.class;

			// The image path resolves relative to pMediaUtil's package, not this class's package.
			ImageIcon i_icon = new ImageIcon(i_class.getResource("resources/images/favicon-small.png"));

		    	m_data_tray_icon = new java.awt.TrayIcon(i_icon.getImage());

		    	java.awt.SystemTray tray = java.awt.SystemTray.getSystemTray();

		    	pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

		    	try
		    	{
		    		tray.add(m_data_tray_icon);

		    		// The configured start text appears as a balloon notification as soon as the
		    		// icon is in the tray.
		    		m_data_tray_icon.displayMessage
		    		(
		    			null,
		    			i_config.getString(PROP_TRAY_START_TEXT),
		    			java.awt.TrayIcon.MessageType.INFO
		    		);

		    		m_data_tray_icon.addMouseListener
			    	(
			    		new java.awt.event.MouseListener()
				    	{
				    		@Override
				    		public void mouseClicked(java.awt.event.MouseEvent event) {}

				    		@Override
				    		public void mouseEntered(java.awt.event.MouseEvent event) {}

				    		@Override
				    		public void mouseExited(java.awt.event.MouseEvent event) {}

				    		@Override
				    		public void mousePressed(java.awt.event.MouseEvent event) {}

				    		// Each mouse release calls createSystemTrayMenu, so the menu picks up
				    		// a changed Wi-Fi address whenever the user clicks the icon.
				    		@Override
				    		public void mouseReleased(java.awt.event.MouseEvent event)
							{
				    			createSystemTrayMenu();
							}
				    	}
			    	);
		    	}
		    	catch(java.awt.AWTException ex)
		   	{
		   		if (pStaticTraceImpl.isErrorEnabled())
		   		{
		   			pStaticTraceImpl.error("MediaLibraryHTTPViewer", "TrayIcon could not be added", ex);
		   		}

		   		return;
		   	}
		}
	}

	//================================================
	public static void main(String p_args[])
	//================================================
	{
		// The default "true" applies only when no valid value was given, so a -D setting on the
		// JVM command line wins.
		if ( ! pString.isValid(System.getProperty("device.ui.show.conversion.settings")))
		{
			System.setProperty("device.ui.show.conversion.settings", "true");
		}

		try
		{
			//-------------------------------------------------------------------------------------------
			//
			// Info
			// ----
			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main...");
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "OS: ", System.getProperty("os.name"));
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "User Home: ", System.getProperty("user.home"));
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Config Folder: ", pConfigUtil.getConfFolder().getAbsolutePath());
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Local Folder: ", pConfigUtil.getLocalFolder().getAbsolutePath());
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Temp Folder: ", pConfigUtil.getTempFolder().getAbsolutePath());
			}
			//-------------------------------------------------------------------------------------------
			//
			// Check if the requested Java system properties are valid
			// --------------------------------------------------------
			for (String i_name: new String[]
			{
				"java.io.tmpdir",
				"user.dir",
				"user.name",
				"user.home",
				"user.language",
				"user.timezone"
			})
			{
				// Every listed property must pass pString.isValid; the first failure logs the name
				// and value and ends the process with exit code -6.
				String i_value = System.getProperty(i_name);

				if (! pString.isValid(i_value))
				{
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ", i_value);

					System.exit(-6);
				}
			}
			//-------------------------------------------------------------------------------------------
			//
			// Check if the requested Java system properties are folders
			// ----------------------------------------------------------
			for (String i_name: new String[]
			{
				"java.io.tmpdir",
				"user.dir",
				"user.home"
			})
			{
				String i_value = System.getProperty(i_name);

				// These three properties must also name existing directories, otherwise the
				// process exits with the same code -6.
				java.io.File i_dir = new java.io.File(i_value);

				if (i_dir.exists() == false || i_dir.isDirectory() == false)
				{
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ", i_value, " incorrect folder path");

					System.exit(-6);
				}
			}
			//-------------------------------------------------------------------------------------------
			//
			// Check if the requested system environment variables are valid
			// --------------------------------------------------------------
			if (pRuntime.isWindows())
			{
				for (String i_name: new String[]
				{
					"SystemRoot"
				})
				{
					String i_value = System.getenv(i_name);

					if (! pString.isValid(i_value))
					{
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name, " is invalid: ", i_value);

						System.exit(-6);
					}
				}
			}
			//-------------------------------------------------------------------------------------------
			//
			// Check if the requested system environment variables are folders
			// ----------------------------------------------------------------
			if (pRuntime.isWindows())
			{
				for (String i_name: new String[]
				{
					"SystemRoot"
				})
				{
					String i_value = System.getenv(i_name);

					java.io.File i_dir = new java.io.File(i_value);

					if (i_dir.exists() == false || i_dir.isDirectory() == false)
					{
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name, " is invalid: ", i_value, " incorrect folder path");

						System.exit(-6);
					}
				}
			}
			//-------------------------------------------------------------------------------------------
			//
			// Run
			// ---
			pFramework.getDefaultInstance().putValue("folder.monitor", "true");

			// The start time in milliseconds is stored under the class name plus ".start", for
			// example "tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.start".
			pFramework.getDefaultInstance().getConfigHandler().setString
			(
				pMediaLibraryHTTPViewer.class.getName().concat(".start"),
				pString.toString(System.currentTimeMillis())
			);

			pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
			//-------------------------------------------------------------------------------------------
			//
			// Parse user defined CmdLine arguments
			// -------------------------------------
			String i_args = i_handler.getString(pFrameworkObject.PROP_CMDLINE_USER_ARGS);

			// The configured user arguments are split on single spaces, so one argument cannot
			// contain a space; they are parsed before the configured and real command lines.
			if (pString.isValid(i_args))
			{
				pFramework.getDefaultInstance().getEngine().parseArgs
				(
					(String[]) pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY),
					false,
					false
				);
			}
			//-------------------------------------------------------------------------------------------
			//
			// Parse CmdLine arguments
			// ------------------------
			i_args = i_handler.getString(pFrameworkObject.PROP_CMDLINE_ARGS);

			if (pString.isValid(i_args))
			{
				pFramework.getDefaultInstance().getEngine().parseArgs
				(
					(String[]) pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY),
					false,
					false
				);
			}
			//-------------------------------------------------------------------------------------------
			//
			// Parse & use user arguments
			// ---------------------------
			pUsage p_usageArgs = new pUsage();

			// The usage lists the two options, and accepting other arguments lets plain values
			// through as positional entries, which are then opened as library paths.
			p_usageArgs.add
			(
				"Media Library HTTP Viewer",
				new pUsageArg[]
				{
					UARG_HTTP_FILE_CACHE,
					UARG_HTTP_RESOURCE_HOME
				}
			);

			pStaticCmdLineTool i_engine = pFramework.getDefaultInstance().getEngine();

			i_engine.getComponentProperties().setProperty(pStaticCmdLineTool.PNAME_USAGE_COMPACT_CMDLINE, true);

			i_engine.setUsageArgs(p_usageArgs);

			i_engine.getUsageArgs().setAcceptOtherArgs(true);

			// The real command line is parsed last, after both configured argument strings.
			i_engine.parseArgs(p_args, false, false);

			pUsage i_usage = pFramework.getDefaultInstance().getEngine().getUsageArgs();

			if (i_usage != null)
			{
				// Each positional argument is opened as a library, in the order given.
				if (i_usage.UARG_OTHERS.getSize() > 0)
				{
					for (String lib: i_usage.UARG_OTHERS.getValues())
					{
						openLibrary(lib);
					}
				}
			}

			// The configured list is used only while m_server is still unset after the positional
			// arguments.
			if (m_server == null)
			{
				String i_libs = i_handler.getString(PROP_LIBRARIES_OPEN);

				if ( ! pString.isValid(i_libs))
				{
					i_libs = PROP_LIBRARIES_OPEN.getDefaultValue();
				}

				if (pString.isValid(i_libs))
				{
					// Entries are separated by "|" and trimmed, so "/music/a | /music/b" opens
					// "/music/a" and then "/music/b".
					StringTokenizer i_st = new StringTokenizer(i_libs, "|");

					while (i_st.hasMoreTokens())
					{
						openLibrary(i_st.nextToken().trim());
					}
				}
			}

			// As a last resort the default folder under the user's Music directory is tried.
			if (m_server == null)
			{
				openLibrary(PROP_LIBRARIES_OPEN.getDefaultValue());
			}

			// The menu is built after the libraries, so it appears only if an opened library led
			// to the tray icon being created.
			createSystemTrayMenu();
			createShutdownFile();
			//-------------------------------------------------------------------------------------------
			pFramework.getDefaultInstance().getDefaultTimer().schedule
			(
				new TimerTask()
				{
					/* (non-Javadoc)
					 * @see java.util.TimerTask#run()
					 */
					@Override
					//=========================
					public void run()
					//=========================
					{
						// The first version check runs on the framework timer 100 ms after start,
						// off the main thread.
						downloadVersion();
					}
				},
				100,
				java.util.concurrent.TimeUnit.MILLISECONDS
			);

			// This schedules the daily repeat of the check; the first run is the 100 ms task
			// above.
			updateVersion();
			//-------------------------------------------------------------------------------------------

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main... Done.");
			}
		}
		//-------------------------------------------------------------------------------------------
		//
		// Handle possible errors
		// -----------------------
		catch(Throwable ex)
		{
			// Any failure during startup is printed, and main then returns normally without
			// exiting.
			ex.printStackTrace();
		}
	}

	//=====================================================
	private static void openLibrary(String i_lib)
	//=====================================================
	{
		// Null or invalid paths are ignored silently.
		if (pString.isValid(i_lib))
		{
			java.io.File i_folder = new java.io.File(i_lib);

			// A folder is accepted if it exists, or if its parent exists; "/home/u/Music/NewLib"
			// passes when "/home/u/Music" exists, but a bare relative name such as "Lib" has no
			// parent and must already exist.
			if
			(
				(i_folder.exists() && i_folder.isDirectory()) ||
				(i_folder.getParentFile() != null && i_folder.getParentFile().exists())
			)
			{
				// The tray icon is created only once some library passes the check, and before the
				// viewer is constructed.
				createSystemTrayIcon();

				// This method keeps no reference to the new instance.
				new pMediaLibraryHTTPViewer(i_folder);
			}
		}
	}

	//=====================================================
	private static void downloadVersion()
	//=====================================================
	{
		try
		{
			// RELOAD.ALWAYS asks the client to fetch the file again on every check.
			pHttpClient i_client = new pHttpClient("default");

			pHttpClient.pRequestAndReply i_file = i_client.download
			(
				pURLUtil.create("https://updates.example/releases/version.properties"),
				null,
				null,
				null,
				pHttpClient.RELOAD.ALWAYS
			);

			pPropertiesUtil.load(m_props_version, i_file.getBody());

			StringBuilder i_result = new StringBuilder();

			String i_version = m_props_version.getProperty("new");

			// The "new" version is split on dots, and each part becomes a two-digit field.
			StringTokenizer i_st = new StringTokenizer(i_version, ".");

			while (i_st.hasMoreTokens())
			{
				String i_token = i_st.nextToken();

				int i = Integer.parseInt(i_token);

				// Each part must lie between 0 and 100 inclusive; a non-numeric part throws
				// NumberFormatException from parseInt instead.
				if (i < 0 || i > 100)
				{
					throw new Exception("Incorrect version digit: ".concat(i_token));
				}

				// Parts below 10 get a leading zero, so "1.12.3" becomes "01", "12" and "03",
				// which gives "011203"; 100 is written with three digits.
				if (i < 10)
				{
					i_result.append('0');
				}

				i_result.append(i);
			}

			// VERSION_NEW changes only when every part passed, so any failure keeps the previous
			// value.
			VERSION_NEW = i_result.toString();
		}
		catch(java.rmi.UnknownHostException ex)
		{
			// Network failures log only the exception message, while any other failure, such as a
			// bad version part, is logged with its stack trace.
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
			}
		}
		catch(java.net.ConnectException ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
			}
		}
		catch(java.net.NoRouteToHostException ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
			}
		}
		catch(java.net.SocketException ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
			}
		}
		catch(java.net.SocketTimeoutException ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
			}
		}
		catch(Throwable ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to parse version.properties file", ex);
			}
		}
	}

	//=====================================================
	private static void updateVersion()
	//=====================================================
	{
		// The task runs one day later and, after its download, calls this method again, giving one
		// check per day in a chain that continues while the timer runs.
		pFramework.getDefaultInstance().getDefaultTimer().schedule
		(
			new TimerTask()
			{
				/* (non-Javadoc)
				 * @see java.util.TimerTask#run()
				 */
				@Override
				//=========================
				public void run()
				//=========================
				{
					downloadVersion();

					updateVersion();
				}
			},
			1,
			TimeUnit.DAYS
		);
	}

	//==============================================
	public static void start(String p_args[])
	//==============================================
	{
		// start simply delegates to main with the same arguments.
		pMediaLibraryHTTPViewer.main(p_args);
	}

	//==============================================
	public static void stop(String p_args[])
	//==============================================
	{
		try
		{
			// close
			// ------
			if (m_data_main_viewers != null)
			{
				// Close every viewer
				for (pMediaLibraryHTTPViewer i_viewer: m_data_main_viewers)
				{
					i_viewer.close();

					i_viewer.dispose();
				}

				m_data_main_viewers.clear();

				if (m_server != null)
				{
					m_server.stop();
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	//==========================================
	public static void shutdown(String p_user)
	//==========================================
	{
		if (pStaticTraceImpl.isInfoEnabled())
		{
			pStaticTraceImpl.info
			(
				"MediaLibraryHTTPViewer",
				"Server (",
				p_user,
				"): Shutting down..."
			);
		}

		// The stop notice and the pause happen only when a tray icon exists; the pause is
		// configured between 0 and 30000 ms, 2000 by default, and it lets the notice be seen
		// before exit.
		if (m_data_tray_icon != null)
		{
			pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

			m_data_tray_icon.displayMessage
			(
				null,
				i_config.getString(PROP_TRAY_STOP_TEXT),
				java.awt.TrayIcon.MessageType.INFO
			);

			try
			{
				Thread.sleep(i_config.getLong(PROP_TRAY_STOP_SLEEP_MS));
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}

		// The stop and exit steps run on their own thread, so the caller, such as the AWT thread
		// handling the menu click, returns at once.
		final Thread i_thread_shutdown =
		new Thread()
		{
			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			//=========================
			public void run()
			//=========================
			{
				// The order is: stop viewers and server, framework exit with true, stop the JmDNS
				// helper, then framework exit with false.
				pMediaLibraryHTTPViewer.stop(new String[0]);

				pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, true);

				m_data_jmdns.stop();

				pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, false);
			}
		};

		// As a daemon, this thread does not by itself keep the JVM running.
		i_thread_shutdown.setDaemon(true);

		i_thread_shutdown.start();
	}

	//===========================================================================
	public static String createPlaySession
	(
		pMediaLibrary.pMediaDocumentGroup i_group,
		pMediaLibrary.pMediaDocument p_doc,
		pHTTPUserSession p_data_session_user
	)
	//===========================================================================
	{
		// The session gets a fresh ID from newID, and the first argument is passed as null.
		pHTTPRequest_Handler_Play.pPlaySession i_session =
		pHTTPRequest_Handler_Play.createPlaySession
		(
			null,
			i_group,
			p_doc,
			p_data_session_user,
			pHTTPRequest_Handler_Play.newID()
		);

		// The play URL is returned, or null when no session could be created.
		return i_session != null ? i_session.getURL() : null;
	}

	//===========================================================================
	public static String toJSONString(String p_id, pHTTPUserSession p_data_session_user)
	//===========================================================================
	{
		try
		{
			pHTTPRequest_Handler_Play.pPlaySession i_session_play =
			pHTTPRequest_Handler_Play.getSession(p_data_session_user, p_id);

			// An unknown ID for this user session yields an empty JSON object rather than null.
			if (i_session_play == null)
			{
				return "{}";
			}

			return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session_play);
		}
		catch(pUnsupportedEncodingException ex)
		{
			// An encoding failure is traced, and the caller still gets "{}" from the return below.
			pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex);
		}

		return "{}";
	}
}
