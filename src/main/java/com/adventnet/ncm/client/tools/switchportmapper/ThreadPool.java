/*
 * Runs TaskRunnable jobs on a fixed set of worker threads that are created when the pool starts.
 * execute places a task in a single shared slot and waits until the slot is empty; each worker
 * loops on getNextRunnable, which waits for a task, takes it and clears the slot. Starting is
 * guarded by a lock so that workers are created once. Stopping halts every worker, after which a
 * later start builds a new set.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

public class ThreadPool
{
	private int count=4;
	private int maxCount=10; 
	private int prio=java.lang.Thread.NORM_PRIORITY;
	private String schedName="DefaultThreadPool";
	/**
	 * Filled by initialize with maxCount workers; it stays null until the pool is first started.
	 */
	private WorkerThread workers[];
	ThreadGroup tg;
	/**
	 * Guards only the start sequence; task handoff uses objectLock.
	 */
	private Object lock = new Object();
	private boolean isThreadPoolStarted = false;
	
	/**
	 * Only stores the settings; they are checked when the pool starts, not here.
	 */
	public ThreadPool (int threadPriority,int minThreadCount,int maxThreadCount,String name) throws Exception
	{
		setThreadCount(minThreadCount);
		setMaxThreadCount( maxThreadCount);
		setThreadPriority(threadPriority);
		setThreadPoolName(name);
	}
	
	public boolean isThreadPoolStarted(){
		return isThreadPoolStarted;
	}
	public void startThreadPool(){
		// The flag is tested again under the lock, so two callers starting at once create the
		// workers only once.
		if(!isThreadPoolStarted)
		{
			try
			{
				synchronized( lock )
				{
					if(!isThreadPoolStarted){
						// Walks up to the root thread group and keeps it in the field.
						tg = java.lang.Thread.currentThread().getThreadGroup();
						while (tg.getParent() != null) tg = tg.getParent();
						
						// Invalid settings throw here; the exception is printed and the started
						// flag is not set.
						initialize();
						for(int i=0;i<workers.length;i++)
							workers[i].startThread();
					}
					isThreadPoolStarted = true;
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void setThreadCount(int count)
	{
		this.count=count;
	}
	public int getThreadCount()
	{
		return count;
	}
	public void setMaxThreadCount(int maxCount)
	{
		this.maxCount = maxCount;
	}
	public int getMaxThreadCount()
	{
		return this.maxCount;
	}
	public void setThreadPriority(int prio)
	{
		this.prio=prio;
	}
	public int getThreadPriority()
	{
		return this.prio;
	}
	public void setThreadPoolName(String name)
	{
		this.schedName=name;
	}
	public String getThreadPoolName()
	{
		return this.schedName;
	}
	
	private void initialize() throws Exception
	{
		// Requires count to be from 1 through maxCount; the defaults 4 and 10 pass.
		if( !(count >0 && count <= maxCount) )
		{
			String message = "Thread Count must be Greater than 0 and Less than Equal to {0}";
			throw new Exception(message);
		}
		
		// Accepts priorities 1 through 9 only.
		if(!( prio >0 && prio <=9))
		{
			String message1="ThreadPriority must be Greater than 0 and Less than 9";
			throw new Exception(message1);
		}
		ThreadGroup tg = java.lang.Thread.currentThread().getThreadGroup();		
		tg = new ThreadGroup( tg , schedName  );  
		// Creates maxCount workers, ten with the defaults, in a new thread group named after the
		// pool under the calling thread's group.
		workers=new WorkerThread[maxCount];
		for(int i=0;i<maxCount;i++)
			workers[i]=new WorkerThread(this,tg,"WorkerThread-"+schedName+" -"+i,prio);
		
	}
	public void stopThreadPool()
	{
		if(isThreadPoolStarted){		
			// Halts the workers from last to first, then clears the flag.
			for(int i=workers.length;--i>=0;)
			{
				workers[i].halt();
			}
			isThreadPoolStarted = false;
		}
	}
	
	private Object objectLock = new Object();     
    /**
     * The one-task handoff slot; null means it is empty.
     */
    private TaskRunnable nextRunnable;      
    // Hands one task to a waiting worker, blocking until the previous task has been taken
    public void execute(TaskRunnable runnable) 
    {        
        synchronized(objectLock) 
        {            
            // An interrupt is ignored, and the caller keeps waiting until a worker empties the
            // slot.
            while (nextRunnable != null) 
            { 
                try 
                {                    
                    objectLock.wait(); 
                }
                catch (InterruptedException ignore) {}            
            }            
            nextRunnable = runnable;                     
            // Wakes the workers waiting in getNextRunnable, and any other callers of execute.
            objectLock.notifyAll();   
        }    
    }        
    
    /**
     * Waits until the slot holds a task, takes it and empties the slot. The notify lets a blocked
     * execute go on.
     */
    private TaskRunnable getNextRunnable() throws InterruptedException 
    {        
        TaskRunnable toRun = null;        
        synchronized(objectLock) 
        {            
            while (nextRunnable == null) 
                objectLock.wait();                         
            
            toRun = nextRunnable;            
            nextRunnable = null;            
            objectLock.notifyAll();      
        }        
        return toRun;
    }
/**
 * Inner class: each worker owns one thread and pulls tasks from the pool that created it.
 */
class WorkerThread implements Runnable 
{    
    
    
    private boolean run = true;      
    private ThreadPool tp;        
    private String status = "IDLE";    
    /**
     * The task now running, or null; halt reads it to stop that task.
     */
    private TaskRunnable runnable = null;    
    private Thread t = null;
    
    WorkerThread(ThreadPool tp,ThreadGroup threadGroup,String name,int prio) 
    {        
        this.tp = tp; 
        t = new Thread(threadGroup,this,name);
        t.setPriority(prio);
        
    }  
    
    public void startThread( )
    {
    	t.start();
    }
    
    /**
     * Clears the loop flag first, then asks the current task to stop, then stops the thread, whose
     * reference is cleared afterwards.
     */
    void halt() 
    {        
        run = false;        
        if( runnable != null ) 
            runnable.stopRunnable() ;         
        t.stop();
        t=null;
    }   
    
    public void run() 
    {        
        while (run) 
        {            
            try 
            {                
                // A failing task is printed and the loop goes on to the next task; an interrupt
                // while waiting is ignored.
                runnable = tp.getNextRunnable();                
                runnable.run();    
                runnable = null;
            }
            catch (InterruptedException ie) 
            {            }            
            catch (Exception ex) 
            {
            	ex.printStackTrace();
            }        
        }    
    } 
}
}
