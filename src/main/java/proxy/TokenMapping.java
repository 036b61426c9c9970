package proxy;

import common.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TokenMapping implements Runnable
{
	public static final String TOKEN = "TOKEN";
	private static final int PURGE_TIME = 86400000; // 24 hours

	private long m_nextRun = System.currentTimeMillis() + PURGE_TIME;
	private HashMap<String, Date> m_mappings = new HashMap<String, Date>();
	/**
	 * Fair read/write lock: lookups share the read lock, while adds and purges take the write lock
	 * exclusively.
	 */
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);
	private static TokenMapping m_instance = null;
	private static final Logger log = Logger.getLogger( TokenMapping.class.getName() );

	public static synchronized TokenMapping getInstance()
	{
		if (m_instance == null)
			m_instance = new TokenMapping();
		return m_instance;
	}

	protected TokenMapping()
	{
		// Every instance starts its own purge thread as soon as it is built. It is a daemon, so it
		// does not keep the JVM alive.
		Thread th = new Thread(this, "TokenMapping thread");
		th.setDaemon(true);
		th.start();
	}

	public void run()
	{
		while (true)
		{
			try
			{
				long now = System.currentTimeMillis();
				// m_nextRun is at most PURGE_TIME ahead, so the gap fits in an int. An interrupt ends
				// the thread; a failed purge is logged and the loop goes on.
				int sleeptime = (int)(m_nextRun - now);
				if (sleeptime > 0)
					Thread.sleep(sleeptime);
				else
				{
					purgeCache(now);
					m_nextRun = System.currentTimeMillis() + PURGE_TIME;
				}
			}
			catch (InterruptedException ex)
			{
				return;
			}
			catch (Exception ex)
			{
				log.log(Level.WARNING, "Token purge failed: {0}", ex.toString());
			}
		}
	}

	// remove any tokens older than the set period
	private void purgeCache(long now)
	{
		final WriteLock writeLock = m_lock.writeLock();
		writeLock.lock();
		try
		{
			// Keys are collected first and removed afterwards, because removing from the map while
			// iterating its key set would throw ConcurrentModificationException.
			ArrayList<String> purgeList = new ArrayList<String>();
			for (String key: m_mappings.keySet())
			{
				long t = m_mappings.get(key).getTime();
				// An entry goes once its date is 24 hours or more before now, e.g. a date of now -
				// 86,400,000 ms is purged.
				if ((now - t) >= PURGE_TIME)
					purgeList.add(key);
			}

			log.log(Level.FINE, "Purging {0} entries from the cache.", purgeList.size());
			for (String tok : purgeList)
			{
				m_mappings.remove(tok);
				log.log(Level.FINEST, "Purging token : {0}", tok);
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}

	public void addMapping(String token, Date date)
	{
		final WriteLock writeLock = m_lock.writeLock();
		writeLock.lock();
		try
		{
			m_mappings.put(token, date);
			log.log(Level.FINEST, "Adding entry {0} = {1}", new Object[]{token, date});
		}
		finally
		{
			writeLock.unlock();
		}
	}

	public Date getMapping(String token)
	{
		final ReadLock readLock = m_lock.readLock();
		readLock.lock();
		try
		{
			return m_mappings.get(token);
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * Base64 of the SHA-1 digest of the token bytes, e.g. a 20-byte digest gives 28 characters.
	 * Returns null if SHA-1 is unavailable.
	 */
	public static String getTokenDigest(byte[] token)
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
			md.update(token);
			byte[] sha1hash = md.digest();
			return Base64.encode(sha1hash);
		}
		catch (NoSuchAlgorithmException ex)
		{
			return null;
		}
	}
}
