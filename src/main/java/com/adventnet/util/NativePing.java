/*
 * Sends ICMP echo requests through a native raw socket and waits for replies, with all socket
 * state held in static fields shared by every instance. The first ping creates the socket on a
 * "LISTENER" thread, which then starts the native listener, and a "SOCKET CHECKER" thread closes
 * the socket once it has been idle too long. A host ping reserves a sequence number, records it in
 * reqVector, sends the echo, then polls seqHash every 25 ms until pingResult stores an arrival
 * time for that number or the timeout passes. pingReply turns an address into dotted text and
 * passes it to Observers, and the static helpers run one ping and read back its responseTime or
 * packetLoss.
 */
package com.adventnet.util;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativePing extends Observable
{
    private static Logger logger = Logger.getLogger(NativePing.class.getName());
    /**
     * Sequence counter guarded by lockObject; each host ping advances it and uses counter+1,
     * giving sequence numbers 13 upward that wrap back to 12 once the counter passes 65000.
     */
    private static int sequencecount = 11;
    /**
     * Volatile because the caller waiting for socket creation reads it in a loop while the
     * listener thread sets it.
     */
    private static volatile boolean socketCreated = false;
    /**
     * Refreshed after sends; the checker thread compares it against socketCanBeIdleTime.
     */
    private static volatile long latestPingTime = 0;
    /**
     * Maps a sequence number to the arrival time in milliseconds that pingResult stored; entries
     * are removed when read.
     */
    private static Hashtable seqHash = new Hashtable();
    /**
     * Sequence numbers of host pings still waiting for a reply; pingResult ignores any number not
     * listed here.
     */
    private static Vector reqVector = new Vector();
    /**
     * Guards socket creation and closing, the sequence counter and pingIsOn.
     */
    private static Object lockObject = new Object();
    /**
     * Per-attempt wait in milliseconds used by the count-based pingHost overloads.
     */
    private static int icmptimeout = 1000;
    private static int icmpretries = 1;
    /** Time in milliseconds the common socket may stay idle before it is closed. */
    private static int socketCanBeIdleTime = 180000;
    private static int noOfPacketsBeforeSleep = 10;
    private static int sleepTimeDuringPingNet = 1;
    private static int debuggerLevel = 1;
    private static String fileName = "./logs/nativeping_logs.txt";
    /**
     * Number of pingNet or pingBroadcast calls in progress; the checker never closes the socket
     * while it is nonzero, and host pings do not change it.
     */
    private static volatile int pingIsOn = 0;
    
    public native int sendechotohost(int sequenceNumber,String address);
    public native int sendechotonet(String netAddr,String msk,int ip);
    public native int sendechobroadcast(String netAddr,String msk);
    public native int createcommonsocket();
    public native void closecommonsocket();
    public native void startthelistener();
    public native void openlogfile(String filename);
    public native void setmaxpacketbeforesleep(int packets);
    public native void setsleeptimeduringpingnet(int sleep);
    public native void setdebuggerlevel(int level);
    public native void setprocessid();

    public NativePing()
    {
        // Each new instance calls setprocessid and reopens the log at the current shared file
        // name.
        init();
    }

    private void init()
    {
        setprocessid();
        setLogFileName(fileName);
    }

    public static void setIcmpTimeOut(int time)
    {
        // Takes seconds and stores milliseconds, e.g. 2 becomes 2000.
        icmptimeout = time * 1000;
    }

    public void setDebuggerLevel(int level)
    {
        debuggerLevel = level;
        setdebuggerlevel(debuggerLevel);
    }

    public static void setIcmpRetries(int retries)
    {
        icmpretries = retries;
    }

    public static void setSocketIdleTime(int idleTime)
    {
        // Takes seconds, e.g. 60 becomes 60000, so the checker then wakes every 20000 ms.
        socketCanBeIdleTime = idleTime * 1000;
    }

    public void setNoOfPacketsBeforeSleep(int packets)
    {
        noOfPacketsBeforeSleep = packets;
        setmaxpacketbeforesleep(noOfPacketsBeforeSleep);
    }

    public void setSleepTimeDuringPingNet(int sleepTime)
    {
        sleepTimeDuringPingNet = sleepTime;
        setsleeptimeduringpingnet(sleepTimeDuringPingNet);
    }

    public void setLogFileName(String filename)
    {
        // The name is static, so it also applies to instances constructed later.
        NativePing.fileName = filename;
        openlogfile(fileName);
    }

    /**
     * Per-instance flag set by the listener thread when the native socket call fails, and polled
     * by the waiting caller.
     */
    private volatile boolean unableToCreateSocket = false;
    private int sockErrorCode = 0;

    /**
     * Loads the library from server.dir plus an OS-specific path; only Exceptions are caught, so
     * an Error from System.load propagates out of class initialization.
     */
    static
    {
        try
        {
            String libFile = "";
            if(System.getProperty("os.name").startsWith("Windows"))
            {
                libFile = "/lib/native/ws2ping.dll";
            }
            else
            {
                libFile = "/lib/native/libws2ping.so";
            }
            libFile = System.getProperty("server.dir")+ libFile;
            logger.log(Level.FINEST,"LIBRARY : "+libFile);
            System.load(libFile);
            logger.log(Level.FINEST,"LIBRARY LOADED SUCCESSFULLY");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error while loading ws2ping lib");
        }
    }

    private boolean createCommonSocket() throws Exception
    {
        // Cleared first so a failure left over from an earlier attempt does not abort this one.
        unableToCreateSocket = false;
        if(!socketCreated)
        {
            Runnable ccsr = new Runnable()
            {
                public void run()
                {
                    // startthelistener runs on this same LISTENER thread after socketCreated is
                    // already true, which lets the waiting caller continue.
                    int retVal = createcommonsocket();
                    if(retVal == 0)
                    {
                        socketCreated = true;
                        latestPingTime = System.currentTimeMillis();
                        startthelistener();
                    }
                    else
                    {
                        logger.log(Level.WARNING,"Unable to create raw socket");
                        unableToCreateSocket = true;
                        sockErrorCode = retVal;
                    }
                }
            };
            Thread th = new Thread(ccsr,"LISTENER");
            th.start();
            // wait until the listener thread has created the socket or failed
            while(!socketCreated)
            {
                try
                {
                    Thread.currentThread().sleep(25);
                }
                catch(Exception e)
                {
                    //do nothing
                }
                if(unableToCreateSocket)
                    throw new Exception();
            }
            // A new checker thread starts each time the socket is created, and it ends once it has
            // closed the socket.
            startTheSocketChecker();
        }
        return true;
    }

    private void startTheSocketChecker()
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    long l = System.currentTimeMillis();
                    // With the default 180000 ms limit the check runs every 60000 ms, so the
                    // socket closes between 180 and about 240 seconds after the last send.
                    if (pingIsOn == 0 && (l - latestPingTime) > socketCanBeIdleTime)
                    {
                        closeCommonSocket();
                        return;
                    }
                    try
                    {
                        Thread.currentThread().sleep(socketCanBeIdleTime/3);
                    } 
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE,"Exception : "+e);
                    }
                }
            }
        };
        Thread socketChecker = new Thread(r,"SOCKET CHECKER");
        socketChecker.start();
    }

    /**
     * Runs under lockObject so that closing cannot interleave with a creation or a sequence
     * reservation.
     */
    private void closeCommonSocket()
    {
        synchronized(lockObject)
        {
            if(socketCreated)
            {
                closecommonsocket();
                socketCreated = false;
            }
        }
    }
    
    public void pingReply(long ip)   // converts the int ip to true ip name
    {
        String ipaddress = convertAddr(ip);
        Object obj = ipaddress;
        // Observable delivers notifyObservers only after setChanged has marked a change.
        setChanged();
        notifyObservers(obj);
    }

    public void recreateSocket() throws Exception
    {
        synchronized(lockObject)
        {
            // Forces a new creation attempt whatever the current state, with the lock held for the
            // whole wait.
            socketCreated = false;
            createCommonSocket();    
        }
    }

    /**
     * Records the arrival time only for registered requests; a reply that arrives after its
     * request timed out and was unregistered is dropped.
     */
    public void pingResult(int seqno)
    {
        Long t = new Long(System.currentTimeMillis());
        Integer k = new Integer(seqno);
        if(reqVector.contains(k))
            seqHash.put(k,t);
    }

    /**
     * Takes the low 32 bits as four bytes, most significant first; 3232235521 becomes 192.168.0.1.
     */
    public static String convertAddr(long address)
    {
        int addr[] = new int[4];
        for(int i=0;i<4;i++)
        {
            addr[i] = (int)((address>>(8*(3-i))) & 0xFF);
        }
        return (new String(addr[0]+"."+addr[1]+"."+addr[2]+"."+addr[3]));
    }
    
    public void pingNet(String netAddr, String netMsk) throws Exception
    {
        synchronized(lockObject)
        {
            // Counted before creation so that the checker cannot close the socket between creation
            // and send.
            pingIsOn++;
            if(!socketCreated)
            {
                if(!createCommonSocket())
                {
                    logger.log(Level.WARNING,"Unable to create socket");
                    return;
                }
            }
        }

        int result = -1;
        // Returns without waiting for replies; only a nonzero native result is logged.
        result = sendechotonet(netAddr,netMsk,1);
            if(result != 0)
                logger.log(Level.INFO,"Problem in ping net");
        synchronized(lockObject)
        {
            pingIsOn--;
            latestPingTime = System.currentTimeMillis();
        }
    }

    public int pingHost(String netAddr) throws Exception
    {
        return pingHost(netAddr,icmpretries);
    }
    
    /**
     * Makes up to co attempts of icmptimeout each and stops at the first success; packetLoss is
     * 100*i/(i+1) with integer division, so success on the first try gives 0 and on the third
     * gives 66, while co of zero or less gives -1 and 100.
     */
    public int pingHost(String netAddr,int co,Properties respProps) throws Exception
    {
        int result = -1;
        for(int i=0;i<co;i++)
        {
            result = getResultForTheHost(netAddr,icmptimeout,respProps);
            if(result == 0)
            {
                if(respProps != null)
                {
                    respProps.setProperty("packetLoss", ""+(100*i/(i+1)));
                }
                return result;
            }
        }
        if(respProps != null)
        {
            respProps.setProperty("packetLoss", "100");
        }
        return result;
    }

    public int pingHost(String netAddr,int co) throws Exception
    {
        return pingHost(netAddr,co,null);
    }

    /**
     * hostName is required, pingTimeout is in milliseconds and falls back to 1000 when missing,
     * invalid or not positive, and pingRetries defaults to 0; attempts are retries+1, so a
     * negative value means no attempt and a result of -1.
     */
    public int pingHost(Properties p) throws Exception
    {
        int result = -1;
        String hostname = p.getProperty("hostName");
        if(hostname == null)
            return result;
        int pingRetries = 0;
        int pingTimeout = 1000;
        String temp = p.getProperty("pingTimeout");
        try
        {
            if(temp != null)
            {
                pingTimeout = Integer.parseInt(temp);
                if(pingTimeout <= 0)
                    pingTimeout = 1000;
            }
        }
        catch(NumberFormatException nfe)
        {
            pingTimeout = 1000;
        }
	
	temp = p.getProperty("pingRetries");
	try
	{
	if(temp != null)
	{
	    pingRetries = Integer.parseInt(temp);
	}
	}
	catch (NumberFormatException nfe)
	{
	    pingRetries = 0;
	}

        for(int i=0;i<pingRetries+1;++i)
        {
            result = getResultForTheHost(hostname, pingTimeout, null);
            if(result == 0)
            {
                return result;
            }
        }
        return result;
    }

    private int getResultForTheHost(String netAddr,int timeout,Properties respProps) throws Exception
    {
        int result = -1;
        int localInt = 0;
        int tempInt = 0;
        // The sequence number is reserved under the lock, but the send and the wait happen outside
        // it so host pings can overlap.
        synchronized(lockObject)
        {
            if(!socketCreated)
            {
                if(!createCommonSocket())
                {
                    logger.log(Level.WARNING,"Unable to create socket");
                    return result;
                }
            }
            if(sequencecount > 65000)
            {
                sequencecount = 11;
            }
            else
            {
                sequencecount = sequencecount + 1;
            }
            // Example: counter 11 becomes 12 and this request uses 13; counter 65001 wraps to 11
            // and the request uses 12.
            localInt = sequencecount+1;
        }
        Integer k = new Integer(localInt);
        // Clears any stale arrival time left under a reused number before the request is
        // registered.
        seqHash.remove(k);
        reqVector.addElement(k);
        long start = System.currentTimeMillis();
        result = sendechotohost(localInt,netAddr);
        
        if(result == 0)
        {
            latestPingTime = System.currentTimeMillis();
            long l = System.currentTimeMillis();
            long l1 = 0;
            // l1 is sampled before each sleep and check, so with a 1000 ms timeout polling lasts
            // roughly 1000 to 1050 ms.
            do
            {
                l1 = System.currentTimeMillis();
                try
                {
                    Thread.currentThread().sleep(25);
                }
                catch(Exception e)
                {
                }

                result = checkForResult(netAddr, localInt,start,respProps);
                if(result == 0)
                {
                    reqVector.removeElement(k);
                    return result;
                }
            }while((l1-l)<= timeout);
            // Every exit path unregisters the number so later replies for it are ignored.
            reqVector.removeElement(k);
            return -1;
        }
        reqVector.removeElement(k);
        return result;
    }

    private int checkForResult(String netAddr, int seq,long start,Properties respProps)
    {
        Integer k = new Integer(seq);
        long period = 0;
        long endT = 0;
        if(seqHash.containsKey(k))
        {
            // Removing the entry means each reply is consumed once; responseTime runs from just
            // before the send to the stored arrival time.
            endT = ((Long)seqHash.remove(k)).longValue();
            period = endT - start;
            if(respProps != null)
                respProps.setProperty("responseTime",period+"");
            return 0;
        }
        else
        {
            return -1;
        }
    }

    public void pingBroadcast(String netAddr, String netMsk) throws Exception
    {
        synchronized(lockObject)
        {
            // Mirrors pingNet: the ping is counted under the lock, and the send happens outside
            // it.
            pingIsOn++;
            if(!socketCreated)
            {
                if(!createCommonSocket())
                {
                    logger.log(Level.WARNING,"Unable to create socket");
                    return;
                }
            }
        }
        
        int result = -1;
        result = sendechobroadcast(netAddr,netMsk);
            if(result != 0)
                logger.log(Level.WARNING,"Problem in broadcast");
        synchronized(lockObject)
        {
            pingIsOn--;
            latestPingTime = System.currentTimeMillis();
        }
    }

    public static double getResponseTime(String networkElement)
    {
        return getValueUsingNativePing(networkElement, "responseTime");
    }

    public static double getPacketLoss(String networkElement)
    {
        return getValueUsingNativePing(networkElement, "packetLoss");
    }

    /**
     * A new instance is built for each call, so its constructor's native calls also run; one
     * attempt is made and Errors are caught too, and a missing property yields -1, so after a
     * failure responseTime is -1 and packetLoss is 100.
     */
    public static double getValueUsingNativePing(String networkElement, String propertyName)
    {
        Properties prop = new Properties();
        try
        {   
            NativePing nativePing = new NativePing();
            nativePing.pingHost(networkElement, 1, prop);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while executing NativePing : "+e);
        }
        catch(Error er)
        {
            logger.log(Level.SEVERE, "Error while executing NativePing : "+er);
        }
        String value = prop.getProperty(propertyName);
        value = (value==null)? "-1":value;
        return Double.parseDouble(value);
    }
}
