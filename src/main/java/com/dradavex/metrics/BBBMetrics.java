package com.dradavex.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBMetrics
{
    protected static final String   APP_TAG = "BBBMetrics";                 // Tag to use for logging

    public  static final String PUSH_NOTIFICATION = "push_notification";
    public  static final String PUSH_NOTIFICATION_OPEN = "push_notification_open";
    public  static final String LOCAL_NOTIFICATION = "local_notification";
    public  static final String LOCAL_NOTIFICATION_OPEN = "local_notification_open";
    public  static final String MUTE_EVENT = "device_mute";
    public  static final String INSTALL_EVENT = "install";
    public  static final String PLAY_EVENT = "play";
    public  static final String FIRST_PLAY_EVENT = "first_play";
    public  static final String USER_CONSENT_EVENT = "user_consent";
    
    private static BBBMetrics   _metrics = null;                            // Singleton

    private MetricsDB           _db;                                        // Gateway to the metrics database

    private volatile MetricsConfig _config;                                    // Configuration parameters for driving the metrics framework
    
    private LinkedList<MetricsEvent> _pendingEvents;                        // List of metrics events pending
    
    private MetricsWorker       _worker;                                    // The metrics worker object
    private Thread              _thread;                                    // The thread for processing metrics events

    private Context             _context;                                   // The context used for creating the database;
    
    private String              _game;                                      // The game name (used for sending metrics)
    private String              _key;                                       // key
    
    private Map<String, String> _defaultEventData;                          // The default data for all events
    
    /**
     * Volatile because the flag is written by callers and read on the worker thread.
     */
    private static volatile boolean     DEBUG_LOGGING = false;              // Whether debug logging is enabled
    /**
     * Read on every send cycle, so a change applies from the next send onward.
     */
    private static volatile boolean     USER_CONSENT = false;               // Set whether user agrees to stats
    
    // Log output if debug logging enabled
    protected static void debugLog(String log)
    {
        debugLog(APP_TAG, log);
    }
    
    protected static void debugLog(String tag, String log)
    {
        if (DEBUG_LOGGING)
        {
            Log.d(tag, log);
        }
    }
    
    // Get the singleton
    private static synchronized BBBMetrics getInstance()
    {
        // Lazy creation under the class lock, so concurrent first callers share one instance.
        if (null == _metrics)
        {
            _metrics = new BBBMetrics();
        }

        return _metrics;
    }

    private BBBMetrics()
    {
        debugLog("Creating BBBMetrics instance");
        _defaultEventData = new HashMap<String, String>();
        _pendingEvents = new LinkedList<MetricsEvent>();
        
        _config = new MetricsConfig();
    }

    // Create / start the metrics worker thread
    private void startMetrics() {
        // The worker thread is started at most once per process.
        if ( _thread == null )
        {
            _worker = new MetricsWorker();
            _thread = new Thread(_worker);
            _thread.start();
        }
    }

    
    // Create the metrics database if it doesn't exist
    private void createDb() {
        if ( _db == null ) {
    		_db = new MetricsDB(_context);
        }
    }

    
    // Set the game name
    private void setGame(String i_game) {
        _game = i_game;
    }

    
    // Set the key
    private void setKey(String i_key) {
        _key = i_key;
    }

    // Set the context used for creating the database
    private void setContext(Context i_context) {
        // Keeps the application context, so the database and worker do not hold a reference to an
        // Activity.
        _context = i_context.getApplicationContext();
    }

    
    // Whether the metrics library has been initialized
    private boolean initialized()
    {
    	// Need the context at the very least
        boolean retVal = false;
        // The context is the only marker of initialization; it is set in the same locked step that
        // creates the database and starts the worker.
        if (_context != null)
        {
            retVal = true;
        }

        return retVal;
    }
    
    /* Internal implementation of the metrics functions */

    // The metrics event data
    private static class MetricsEvent {

        private long    id;         // Row id in the database
        private int     anon;       // Whether or not this is an anonymous metric
        private String  event;      // Name of the event
        private String  data;       // The JSON encoded string containing the data bound to the event
        private long    time;       // Time the event occurred
        
        // Construct a new event from the supplied metrics record
        private MetricsEvent (String i_event, String i_data, boolean i_anon)
        {
            event = i_event;
            data = i_data;
            // -1 tells insertEvent to insert a new row instead of updating one.
            id = -1; // Not persisted yet
            time = 0; // Set at insertion time
            anon = i_anon ? 1 : 0;
        }
        
        // Construct an event from the supplied row id in the database
        private MetricsEvent (String i_event, String i_data, long i_id, long i_time, boolean i_anon)
        {
            event = i_event;
            data = i_data;
            id = i_id;
            time = i_time;
            anon = i_anon ? 1 : 0;
        }        
        
        // Create a JSON string representation for this event
        private String JSONEncode()
        {
            JSONObject json = new JSONObject();
            try
            {
            	json.put("event", event);
                json.put("time_ms", time);
                // Milliseconds are rounded to the nearest second: 1499 gives 1 and 1500 gives 2.
                json.put("time", (time + 500) / 1000);
                // data must parse as a JSON object. If it does not, the error is logged and the
                // result holds only event, time_ms and time.
                json.put("data", new JSONObject(data));
            }
            catch (JSONException e)
            {
                Log.e(APP_TAG, "Error JSON encoding metrics event", e);
            }

            return json.toString();
        }
    }

    // The metrics database. Handles the creation/destruction
    // of the events in the database
    private class MetricsDB extends SQLiteOpenHelper
    {
        private static final String     METRICS_DB_FILE = "bbb_metrics.db";
        private static final int        METRICS_DB_VERSION = 4;

        private static final String     METRICS_EVENTS_TABLE = "events";
        private static final String     METRICS_EVENTS_TABLE_ID = 	"id";
        private static final String     METRICS_EVENTS_TABLE_ANON =	"anon";
        private static final String     METRICS_EVENTS_TABLE_EVENT =	"event";
        private static final String     METRICS_EVENTS_TABLE_DATA =	"data";
        private static final String     METRICS_EVENTS_TABLE_TIME =	"time";

        // Close an open cursor
        private void closeCursor(Cursor cur)
        {
            if (cur != null && !cur.isClosed())
            {
                cur.close();
            }
        }       
        
        private MetricsDB(Context context)
        {
            super(context, METRICS_DB_FILE, null, METRICS_DB_VERSION);
            debugLog(String.format("Created/Opened '%s' database with version '%d'", METRICS_DB_FILE, METRICS_DB_VERSION));
        }
        
        // Create the metrics tables in the database
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                String createTables =
                		"CREATE TABLE " + METRICS_EVENTS_TABLE + "( "
                		+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                		+ "anon INTEGER NOT NULL, "
                		+ "event TEXT NOT NULL, "
                		+ "data TEXT, "
                		+ "time INTEGER NOT NULL )";
                
                debugLog(String.format("Creating table using query '%s'", createTables));
                // A failure here is only logged. Later queries then fail and fall back to their
                // own error paths, such as empty results or a count of 0.
                db.execSQL(createTables);
            } catch (Exception e) {
                Log.e(APP_TAG, "Unable to create metrics table", e);
            }
        }

        // Upgrade the metrics tables in the database
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                debugLog(String.format("Upgrading database '%s' from version '%d' to '%d'", METRICS_DB_FILE, oldVersion, newVersion));
                
                // Any version change drops the table, so unsent events from the old schema are
                // lost.
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", METRICS_EVENTS_TABLE));
                onCreate(db);
            } catch (Exception e) {
                Log.e(APP_TAG, "Unable to upgrade metrics table", e);
            }
        }

        // Insert an event into the database
        private void insertEvent(MetricsEvent event) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
            	
                // The 2 is only an initial capacity; the map grows to hold the four columns.
                ContentValues	values = new ContentValues(2);
                values.put(METRICS_EVENTS_TABLE_ANON, event.anon);
                values.put(METRICS_EVENTS_TABLE_EVENT, event.event);
                values.put(METRICS_EVENTS_TABLE_DATA, event.data);
                // The stored time is always the write time, not event.time. An overwritten row
                // therefore becomes the newest of its type, and the next overwrite moves on to
                // another row.
                values.put(METRICS_EVENTS_TABLE_TIME, new Date().getTime());
                
                // -1 marks an event that has never been persisted, so it gets a new row. Any other
                // id overwrites that existing row.
                if (event.id == -1)
                {
                    long rowID = db.insert(METRICS_EVENTS_TABLE, null, values);
                    debugLog(String.format("Inserted '%s' into table '%s' at row %d", values.toString(), METRICS_EVENTS_TABLE, rowID));
                }
                else
                {
                	db.update(METRICS_EVENTS_TABLE, values, String.format("%s = %d", METRICS_EVENTS_TABLE_ID, event.id), null);
                    debugLog(String.format("Updated '%s' in table '%s' at row %d", values.toString(), METRICS_EVENTS_TABLE, event.id));
                }
            } catch (Exception e) {
                Log.e(APP_TAG, "Unable to insert metrics event", e);
            }
        }

        // Insert an event into the database; once 100 records of its type
        // exist, the oldest one of that type is overwritten instead
        private void insertEventMax(MetricsEvent event)
        {
            Cursor cursor = null;
            try
            {
                // Capped at 100 rows per event name. Anonymous events carry the "anon_" prefix, so
                // they are counted apart from a regular event with the same ID. On a count error
                // numEvents returns 0, so the event is appended instead.
                if (numEvents(event.event) >= 100)
                {
                    SQLiteDatabase db = this.getReadableDatabase();
                    
                    // Picks the row with the smallest stored time, which is the one written or
                    // overwritten longest ago.
                    String query = String.format(  "SELECT %s FROM %s WHERE %s = ? ORDER BY %s LIMIT 1",
                            METRICS_EVENTS_TABLE_ID, METRICS_EVENTS_TABLE, METRICS_EVENTS_TABLE_EVENT, METRICS_EVENTS_TABLE_TIME);


                    cursor = db.rawQuery(query, new String[] { event.event });
                    cursor.moveToFirst();
                    
                    // Reusing the oldest row's id makes insertEvent update that row in place, so
                    // the count stays at 100.
                    event.id = cursor.getLong(0);
                    
                    cursor.close();
                }
                
                insertEvent(event);
            }
            catch (Exception e)
            {
                Log.e(APP_TAG, "Unable to insert metrics event", e);
            }
            finally
            {
                closeCursor(cursor);
            }
        }

        // Get anonymous or regular records from the database, up to the number
        // of records specified (no limit if negative)
        private MetricsEvent[] getEvents(int numEvents, boolean anon)
        {
            
            // There is no ORDER BY, so which rows fill the limit is left to SQLite.
            String query = String.format("SELECT * FROM %s WHERE %s = %d", METRICS_EVENTS_TABLE, METRICS_EVENTS_TABLE_ANON, anon ? 1 : 0);
            
            // A negative count means no LIMIT; sendEvents passes MAX_EVENTS_TO_SEND (25).
            if (numEvents >= 0)
            {
                query += " LIMIT " + numEvents;
            }

            return getEvents(query);
        }
            
        // Get events from the database based off of the query
        private MetricsEvent[] getEvents(String query)
        {
            MetricsEvent[]  events;
            
            Cursor cursor = null;
            
            try
            {
                SQLiteDatabase db = this.getReadableDatabase();

                cursor = db.rawQuery(query, null);

                // The array is sized to the row count and filled by cursor position, so every slot
                // is set.
                events = new MetricsEvent[cursor.getCount()];

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                {
                	long	id = cursor.getLong(cursor.getColumnIndex(METRICS_EVENTS_TABLE_ID));
                    int anon = cursor.getInt(cursor.getColumnIndex(METRICS_EVENTS_TABLE_ANON));
                    String event = cursor.getString(cursor.getColumnIndex(METRICS_EVENTS_TABLE_EVENT));
                    String data = cursor.getString(cursor.getColumnIndex(METRICS_EVENTS_TABLE_DATA));
                    long time = cursor.getLong(cursor.getColumnIndex(METRICS_EVENTS_TABLE_TIME));
                    
                    events[cursor.getPosition()] = new MetricsEvent(event, data, id, time, anon != 0);
                }
                cursor.close();
            }
            catch (Exception e)
            {
                Log.e(APP_TAG, "Unable to retrieve metrics event", e);
                // Any failure yields an empty array, which sendEvents treats as nothing to send.
                events = new MetricsEvent[0];
            }
            finally
            {
                closeCursor(cursor);
            }

            return events;
        }
        
        // Get the number of records of the given event type in the events table
        private long numEvents(String eventType)
        {
            long count = 0;
            
            Cursor cursor = null;
            
            try
            {
                SQLiteDatabase db = this.getReadableDatabase();
                
                String query = String.format("SELECT COUNT(*) FROM %s WHERE %s = ?", METRICS_EVENTS_TABLE, METRICS_EVENTS_TABLE_EVENT);
                cursor = db.rawQuery(query, new String[] { eventType });

                cursor.moveToFirst();
                count = cursor.getLong(0);
                
                cursor.close();
            }
            catch (Exception e)
            {
                Log.e(APP_TAG, "Error counting events", e);
                count = 0;
            }
            finally
            {
                closeCursor(cursor);
            }
                
            return count;
        }
        
        // Remove events with the representative record id's from the database
        private void clearEvents(long[] recordIDs)
        {
            try
            {
                StringBuilder builder = new StringBuilder();
                builder.append("(");
                
                // Builds an IN list such as "(3,7,12)". The ids are longs read from the table, so
                // they are concatenated directly. Callers pass at least one id.
                for (int i = 0; i < recordIDs.length; ++i)
                {
                    builder.append(recordIDs[i]);
                    
                    if (i < recordIDs.length - 1)
                    {
                        builder.append(",");
                    }
                }
                
                builder.append(")");

                String query = String.format("DELETE FROM %s WHERE %s in %s", METRICS_EVENTS_TABLE, METRICS_EVENTS_TABLE_ID, builder.toString());
                SQLiteDatabase db = this.getWritableDatabase();
                
                db.execSQL(query);
            }
            catch (Exception e)
            {
                Log.e(APP_TAG, "Error clearing events", e);
            }
        }
    }

    
    // The metrics worker processing metrics sending to the server, writing events
    // to the database, and reading events from the database
    private class MetricsWorker implements Runnable {

        private JSONObject                  _deviceInfo;                    // The JSON encoded device info
        private JSONObject                  _deviceInfoAnonymous;           // The JSON encoded device into with just the anonymous info
        private volatile boolean            _finished;                      // Set to stop the worker thread
        private volatile boolean            _sendNow;                       // Set to force sending of metrics
        private long                        _nextSendTime;                  // The time we should next look for records to send to the server
        private long                        _sendFailures;                  // The amount of consecutive send failures
        private Random                      _rand;                          // random number generator

        private MetricsWorker()
        {
            debugLog("Created metrics worker");
            _finished = false;
            _sendNow = false;
            _nextSendTime = 0;
            _sendFailures = 0;
            _rand = new Random();
        }
        
        // Compute the next send time, backing off exponentially on failures with +/-20% jitter
        private long getNextSendTime(long consecutiveFails, long sendInterval)
        {
            long sendDelay = sendInterval;
            
            // Backoff multiplier is 2^(failures-1), clamped to 2^0..2^10: 0 or 1 failures give 1,
            // 2 give 2, 3 give 4, and 11 or more give 1024. With the 60000 ms base interval that
            // caps at 61,440,000 ms, about 17 hours.
            long interval = (long)Math.pow(2, Math.max(0, Math.min(10, consecutiveFails - 1)));

            sendDelay = sendInterval * interval;
            
            final double RANGE = 0.4;


            // Jitter spans 40% of the delay. The random part falls in [0, range), and range/2 is
            // subtracted so the result lands in [delay - 20%, delay + 20%). Example: delay 60000
            // gives range 24000 and a final delay from 48000 up to just under 72000.
            long range = (long)(RANGE * sendDelay);
            long rand = (long)(_rand.nextDouble() * range);

            sendDelay += (rand - range / 2);

            debugLog(String.format("Interval: %d  Failures: %d   Mult: %d  Range: %d    Rand: %d    Adjusted Interval: %d",
                                   sendInterval, consecutiveFails, interval, range, rand, sendDelay));
            
            return System.currentTimeMillis() + sendDelay;
        }
        
        // Flush the event queue to write all remaining events to the database for sending
        private void flushEventQueue() {
            
            // Runs only after the loop has ended. It holds the lock for the whole drain and writes
            // the events to the database without sending them.
            synchronized(_pendingEvents)
            {
                while (!_pendingEvents.isEmpty())
                {
                    MetricsEvent e = _pendingEvents.removeFirst();
                    _db.insertEventMax(e);
                }
            }
        }
        
        // Write events in the queue to the database
        private void writeEventQueue()
        {
            // At most MAX_EVENTS_TO_WRITE (20) events per pass. With the 1000 ms poll that drains
            // about 20 events a second, while the queue holds at most 200.
            for (int i = 0; i < _config.MAX_EVENTS_TO_WRITE; ++i)
            {
                MetricsEvent e;
                // The lock is held only to take one event, so callers of logEvent are not blocked
                // while the database write runs.
                synchronized(_pendingEvents)
                {                
                    if (_pendingEvents.isEmpty())
                    {
                        break;
                    }

                    e = _pendingEvents.removeFirst();
                }
                _db.insertEventMax(e);
            }
        }
        
        // Build a json array based off of the events in the array
        private JSONArray JSONEncode(MetricsEvent[] events) throws JSONException
        {
            // build a json string from the data
            JSONArray json = new JSONArray();
            for (int i = 0; i < events.length; ++i)
            {
                json.put(new JSONObject(events[i].JSONEncode()));
            }
            
            return json;
        }
        
        // Build a json object of the events to send to the metrics servers
        private String buildJSONPostData(MetricsEvent[] events, boolean anon)
        {
            JSONObject postData = new JSONObject();

            try
            {
                // Anonymous posts carry only the anonymous device info, never the full set.
                postData.put("device_info", anon ? _deviceInfoAnonymous : _deviceInfo);
                postData.put("events", JSONEncode(events));
            }
            catch (JSONException e)
            {
                Log.e(APP_TAG, "Error creating JSON object for deviceInfo/EventData");
            }

            return postData.toString();
        }

        // Send a group of events now
        private void sendNow()
        {
            this._sendNow = true;
        }
        
        // Send events of the following type (anonymous) to the metrics server
        private boolean sendEvents(boolean anon)
        {
            boolean err = false;
            
            MetricsEvent[] events = _db.getEvents(_config.MAX_EVENTS_TO_SEND, anon);
            
            if (events.length > 0)
            {
                String postData = buildJSONPostData(events, anon);
                debugLog(String.format("Post Data: '%s'", postData));

                // Now send it
                if (MetricsConnection.send(_context, MetricsConnection.getURL(_game, getDeviceTime() + getHash(postData)), postData))
                {
                    debugLog(String.format("Successfully sent %d %s metrics event(s)", events.length, anon ? "anonymous" : "regular"));

                    // Success, clear these events from the database
                    long[] ids = new long[events.length];
                    for (int i = 0; i < events.length; ++i)
                    {
                        ids[i] = events[i].id;
                    }

                    // Rows are deleted only after a successful send. On failure they stay in the
                    // database and are picked up again on the next attempt.
                    _db.clearEvents(ids);
                }
                else
                {
                    err = true;
                }
            }
            
            // True means the send failed. "Nothing to send" and "sent" both return false, so an
            // empty table never counts as a failure.
            return err;
        }
        
        // Find any metrics to send to the server (if it's that time).
        // This also handles finding events not yet sent to server.
        private void sendMetrics()
        {
            // The flag is set from other threads through sendNow(). Zeroing _nextSendTime makes
            // the time check below pass on this same pass.
            if (_sendNow)
            {
                _sendNow = false;
                _nextSendTime = 0;
            }

            // Strictly later than the scheduled time. A freshly started worker has _nextSendTime
            // 0, so it tries to send on its first pass.
            if (System.currentTimeMillis() > _nextSendTime)
            {
                if (!MetricsConnection.networkAvailable(_context))
                {
                    // There is no network connection. Don't try and send anything
                    debugLog("Skipping send due to unavailable network connection");
                    
                    // schedule the next sending attempt
                    _nextSendTime = getNextSendTime(0, _config.SEND_INTERVAL);
                }
                else
                {
                    // Flag to record send state
                    boolean eventErr = false;
                    
                    // If user agrees to give their data...
                    if ( USER_CONSENT ) {
                        debugLog("Attempting to send regular metrics");
                        // Send them
                        eventErr = sendEvents(false);
                    }

                    // Send anonymous data unless sending regular data failed
                    if (!eventErr)
                    {
                        debugLog("Attempting to send anonymous metrics");
                        eventErr = sendEvents(true);
                    }
                    
                    // increment the failure counter
                    if (eventErr)
                    {
                        ++_sendFailures;
                    }
                    else
                    {
                        _sendFailures = 0;
                    }

                    _nextSendTime = getNextSendTime(_sendFailures, _config.SEND_INTERVAL);
                }
            }
        }
        
        // Build a JSON version of a map
        private JSONObject getMapAsJson(Map<String, String> data)
        {
            JSONObject json = new JSONObject();

            try
            {
                for (Map.Entry<String, String> e : data.entrySet())
                {
                    json.put(e.getKey(), e.getValue());
                }
            }
            catch (JSONException e)
            {
                Log.e(APP_TAG, "Error creating JSON object for map:" + e);
            }

            return json;
        }
        
        // Get device time for metrics event
        private String getDeviceTime() {
            String ret = "?time=";
            // Seconds since the epoch, truncated to an int.
            int seconds = (int) (new Date().getTime() / 1000);
            return ret + seconds;
        }

        // Get the hash to authenticate with the metrics servers
        private String getHash(String eventDataJson) {
            // With no key, no hash parameter is added at all.
            if (null == _key || _key.isEmpty()) {
                return "";
            }
            return "&hash=" + md5(eventDataJson + _key);
        }

        // Compute the hex encoded MD5 digest of a string
        private  String md5( String input ) {
        	String md5 = "";
     
        	try {
            
				//Create MessageDigest object for MD5
				MessageDigest digest = MessageDigest.getInstance("MD5");
         
				//Update input string in message digest
				digest.update(input.getBytes());
     
				//Converts message digest value in base 16 (hex) 
				byte[] messageDigest = digest.digest();
 
				StringBuffer hexString = new StringBuffer();
				for (int i=0; i< messageDigest.length;i++) {
				    // Masking with 0xFF stops negative bytes from sign-extending, and the padding
				    // keeps two digits per byte, so 0x0A becomes "0a". The digest is 32 hex
				    // characters.
				    String s = Integer.toHexString(0xFF & messageDigest[i]);
				    while (s.length() < 2) {
				        s = "0" + s;
					}
					hexString.append(s);
				}
				md5 = hexString.toString();
	 
    		} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
    		}
    		// Returns "" if MD5 is unavailable.
    		return md5;

    	}
        
        // The main worker thread
        @Override
        public void run()
        {
            debugLog("Starting metrics worker thread");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Init
            try
            {
                // Opening the database early runs onCreate/onUpgrade before the loop starts. A
                // failure is only logged, and the loop still runs.
                _db.getWritableDatabase();
            }
            catch (SQLiteException e)
            {
                Log.e(APP_TAG, "Unable to open metrics database", e);
            }


            // Device info is captured once per thread start and reused for every post.
            _deviceInfo = getMapAsJson(DeviceInfo.getInfo(_context));
            _deviceInfoAnonymous = getMapAsJson(DeviceInfo.getAnonymousInfo(_context));
            debugLog(String.format("device info: '%s'", _deviceInfo));
            debugLog(String.format("Anonymous device info: '%s'", _deviceInfoAnonymous));
            
            while (!_finished)
            {
                writeEventQueue();
                
                sendMetrics();

                // give up our time slice and sleep for a bit
                try
                {
                    // An interrupt only cuts the sleep short; the loop ends only through
                    // _finished.
                    Thread.sleep(_config.METRICS_POLL_TIME);
                }
                catch (InterruptedException e) {}
            }
            
            // flush out the remaining items in the queue
            flushEventQueue();
            debugLog("Stopped metrics worker thread");
        }
    }

	public class MetricsConfig {
	    
		int SHUTDOWN_TIMEOUT = 2000;			// Shutdown timeout in milliseconds
		long SEND_INTERVAL = 60000;				// The base interval in milliseconds between sends to the metrics servers
		/**
		 * All of these limits are in events; the times above are in milliseconds.
		 */
		int MAX_EVENTS_TO_BUFFER = 200;			// The maximum number of queued events while writing to the database
		int MAX_EVENTS_TO_WRITE = 20;			// The maximum number of events to write to the database at once
		int MAX_EVENTS_TO_SEND = 25;			// The maximum number of events to send to the server at once
		int METRICS_POLL_TIME = 1000;			// The time the metrics worker will wait between checking to see if metrics events need to be sent
		
		Set<String> BLACK_LIST = new HashSet<String>(); // Events types to never process

	};

	/* Public Interface */
	
    // Initialize the metrics library.
    public static synchronized void init(Context context, String game, String key)
    {
        debugLog(String.format("BBBMetrics::init(%s)", game));
        if (context == null)
        {
            throw new NullPointerException("Null context");
        }

        if (game == null || game.isEmpty())
        {
            throw new NullPointerException("Null/Empty game");
        }
        
        // Get the singleton
        BBBMetrics metrics = getInstance();

        // Only the first successful init takes effect. Later calls with a different game or key
        // are ignored.
        if (!metrics.initialized()) 
        {
            metrics.setGame(game);
            metrics.setKey(key);
            metrics.setContext(context);
            metrics.createDb();
            metrics.startMetrics();
        }
    }

    // Initialize the metrics library using the game/key info specified in the application meta-data
    public static synchronized void init(Context context)
    {
        debugLog(String.format("BBBMetrics::init()"));
        
        if (context == null)
        {
            throw new NullPointerException("Null context");
        }
        
        try
        {
            // Without GET_META_DATA, ai.metaData is not filled in.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            
            // With no meta-data, init does nothing. If meta-data is present but "artemis_game" is
            // missing, the inner init throws.
            if (ai.metaData != null)
            {
                String game = ai.metaData.getString("artemis_game");
                String key = ai.metaData.getString("artemis_key");
                
                init(context, game, key);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(APP_TAG, "Unable to get application meta-data", e);
            // A missing package is reported with the same exception as a missing game name.
            throw new NullPointerException("Null/Empty game");
        }
    }
    
    //  Start hook; only logs the call
    public static synchronized void onStart(Context context)
    {
        debugLog("BBBMetrics::onStart()");

    }
    
    //  Stop hook; only logs the call
    public static synchronized void onStop()
    {
        debugLog("BBBMetrics::onStop()");
    }

    // Log an event to our metrics servers
    public static void logEvent(String eventID) {
        
        debugLog(String.format("BBBMetrics::logEvent(%s)", eventID));
        
        JSONObject json = new JSONObject();
        try
        {
            addDefaultInternal(json);
        } catch (JSONException e) {
            Log.e(APP_TAG, "Error during JSON encode of event", e);
        }

        logEventInternal(eventID, json.toString(), false);
    }
    
    // Convenience function for logging a specific event with data
    public static void logEvent(String eventID, String dataKey, String dataVal) {
        
        debugLog(String.format("BBBMetrics::logEvent(%s, %s, %s)", eventID, dataKey, dataVal));        
        
        JSONObject json = new JSONObject();

        try
        {
            // Defaults are added first, so an explicit key with the same name replaces the default
            // value.
            addDefaultInternal(json);
            addJSONKeyValue(json, dataKey, dataVal);
        } catch (JSONException e) {
            Log.e(APP_TAG, "Error during JSON encode of event", e);
        }

        logEventInternal(eventID, json.toString(), false);
    }
    
    // Log an event with associated data
    public static void logEvent(String eventID, Map<String,String> data) {
        
        debugLog(String.format("BBBMetrics::logEvent(%s, ...)", eventID));
        
        JSONObject json = new JSONObject();
        try
        {
            addDefaultInternal(json);
            
            for (Map.Entry<String, String> e : data.entrySet())
            {
                addJSONKeyValue(json, e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            Log.e(APP_TAG, "Error during JSON encode of event", e);
        }

        logEventInternal(eventID, json.toString(), false);
    }
    
    // Set the default data to be added to all events
    public static void setDefaultEventData(String key, String value)
    {
        debugLog(String.format("BBBMetrics::setDefaultEventData(%s, %s)", key, value));
        
        if (key == null || key.isEmpty())
        {
            Log.e(APP_TAG, "Empty key for default event data");
        }
        else
        {
            setDefaultEventDataInternal(key, value);
        }
    }
    
    // Log an anonymous event
    public static void logEventAnonymous(String eventID) {
        
        debugLog(String.format("BBBMetrics::logEventAnonymous(%s)", eventID));
        
        JSONObject json = new JSONObject();

        // Anonymous events never receive the default event data. With no data they encode as "{}".
        logEventInternal("anon_" + eventID, json.toString(), true);
    }
    
    // Log an anonymous event with associated data
    public static void logEventAnonymous(String eventID, Map<String,String> data) {
        
        debugLog(String.format("BBBMetrics::logEventAnonymous(%s, ...)", eventID));
        
        JSONObject json = new JSONObject();

        try
        {
            for (Map.Entry<String, String> e : data.entrySet())
            {
                addJSONKeyValue(json, e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            Log.e(APP_TAG, "Error during JSON encode of event", e);
        }

        logEventInternal("anon_" + eventID, json.toString(), true);
    }

    // Convenience function for logging an anonymous event with data
    public static void logEventAnonymous(String eventID, String dataKey, String dataVal) {
        
        debugLog(String.format("BBBMetrics::logEventAnonymous(%s, %s, %s)", eventID, dataKey, dataVal));        
        
        JSONObject json = new JSONObject();

        try
        {
            addJSONKeyValue(json, dataKey, dataVal);
        } catch (JSONException e) {
            Log.e(APP_TAG, "Error during JSON encode of event", e);
        }

        logEventInternal("anon_" + eventID, json.toString(), true);
    }

    // Toggle debug logging
    public static void setDebugLogging(boolean b) {
       DEBUG_LOGGING = b;
    }
    
    // indicate whether user agrees to send stats
    public static void setUserConsent(boolean b) {
        debugLog("User consent set to: " + b);
        USER_CONSENT = b;
    }

    // Force flushing of metrics now
    public static void flush() {
        debugLog("BBBMetrics::flush()");
        flushInternal();
    }

    // Split a "key=value&key2=value2" string into a map
    public static Map<String, String> getParamAsMap(String param)
    {
        Map<String, String> map = new HashMap<String, String>();

        if (param != null)
        {
            String[] pairs = param.split("&");
            for (String pair : pairs)
            {
                String[] keyValue = pair.split("=");
                // Only the text before the second '=' is kept: "a=b=c" maps a to "b". Both "k" and
                // "k=" map k to "".
                map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }

        return map;
    }

    // Helper for adding a key / value to a JSON object
    private static void addJSONKeyValue(JSONObject json, String key, String val) throws JSONException
    {
         // Is it an array? Object? if neither, store as a string

         char firstChar = ( null == val || 0 == val.length() ) ? '1' : val.charAt(0);

         // An empty value is treated as starting with '1', so it is stored as a plain string; a
         // null value leaves the key out, as put does with null.
         // Values starting with a letter or digit are never parsed: "123" and "true" stay strings.
         if ( Character.isDigit(firstChar) || Character.isLetter(firstChar) ) {
             json.put(key, val);
         }
         else if (firstChar == '[')
         {
            try {
                json.put(key, new JSONArray(val));
            }
            catch (JSONException e)
            {
                json.put(key, val);
            }
         }
         else if (firstChar == '{')
         {
            try {
                json.put(key, new JSONObject(val));
            }
            catch (JSONException e)
            {
                json.put(key, val);
            }
         }
         else
         {
            // Any other first character, such as '-', '"' or a space, tries an array, then an
            // object, and finally the raw string.
            try {
                json.put(key, new JSONArray(val));
            }
            catch (JSONException e)
            {
                try {
                    json.put(key, new JSONObject(val));
                }
                catch (JSONException e2)
                {
                    json.put(key, val);
                }
            }
         }
    }

    // Add the default data to a JSON object
    private static void addDefaultInternal(JSONObject json) throws JSONException
    {
        // Get the singleton
        BBBMetrics metrics = getInstance();
        
        // The map is locked because defaults can be set and read from any thread.
        synchronized (metrics._defaultEventData)
        {
            for (Map.Entry<String, String> entry : metrics._defaultEventData.entrySet())
            {
                addJSONKeyValue(json, entry.getKey(), entry.getValue());
            }
        }
    }

	/* Internal implementation of the metrics functions */
	
    // Set a specific key/val tuple in the default data
    private static void setDefaultEventDataInternal(String key, String value)
    {
        // Get the singleton
        BBBMetrics metrics = getInstance();
        
        synchronized (metrics._defaultEventData)
        {
            // A null or empty value removes the key instead of storing it.
            if (value == null || value.isEmpty())
            {
                metrics._defaultEventData.remove(key);
            }
            else
            {
                metrics._defaultEventData.put(key, value);
            }
        }
    }
    
    // Log an event to be processed by the worker
    private static void logEventInternal(String eventID, String data, boolean anonymous)
    {
        // Get the singleton
        BBBMetrics metrics = getInstance();
        
        // New events carry id -1 and time 0; both are settled when the event is written.
        MetricsEvent event = new MetricsEvent(eventID, data, anonymous);

        synchronized (metrics._pendingEvents)
        {
            // The blacklist is checked against the ID as stored. Anonymous events must therefore
            // be listed with their "anon_" prefix.
            if (metrics._config.BLACK_LIST.contains(eventID))
            {
                debugLog("Dropping black listed event: " + eventID);
            }
            else if (metrics._pendingEvents.size() < metrics._config.MAX_EVENTS_TO_BUFFER)
            {
                metrics._pendingEvents.add(event);
            }
            else
            {
                Log.w(APP_TAG, String.format("MAX EVENTS queued ... Dropping event %s" , eventID));
            }
        }
    }
    
    // Flush any buffered events immediately
    private static void flushInternal()
    {
        // Get the singleton
        BBBMetrics metrics = getInstance();
        
        // inform the thread to send data now; before init there is no worker yet to tell
        if (metrics._worker != null) {
            metrics._worker.sendNow();
        }
    }
}
