package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.concurrent.util.pPriorityBlockingQueue;
import tv.selridor.fwrk.concurrent.util.pSequencedThreadPoolExecutor;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
    
    // Metadata keys that can never be changed through the metadata handlers
    private static String[]             MNAME_CANNOTCHANGE_FILTER = {"metadata.copyright", "metadata.purchase.account", "metadata.purchase.account.type", "metadata.purchase.country", "metadata.purchase.date"};
    private pHandler_Threads            m_handler_threads   = new pHandler_Threads(this);
    private pStateHandler               m_handler_state     = new pStateHandler(this, "Media Library");
	pHandler_Update                     m_handler_update    = new pHandler_Update();
	

    private class pHandler_SetMetadata {

    	/**
    	 * Returns a new Map of values or NULL. NULL means no values to change.
    	 * Filtered keys: 
    	 * 1- copyright, purchase(all)
    	 * 2- metadata.library.(all)
    	 */
    	private Map<String,Object> getFilteredValues(Map<String,Object> p_values){
    		for(String i_key : MNAME_CANNOTCHANGE_FILTER){
    			if(p_values.containsKey(i_key)){
    				if(p_values.size() == 1)
    					return null;
    				HashMap<String, Object> i_values = new HashMap<String, Object>(p_values.size());
    				for(String i_skey : p_values.keySet())
    					if(!pString.equalsIgnoreCase(i_skey, MNAME_CANNOTCHANGE_FILTER) && !i_skey.startsWith("metadata.library."))
    						i_values.put(i_skey, p_values.get(i_skey));
    				return i_values;
    			}
    		}
    		// With no forbidden key, only "metadata.library." keys are stripped. A map holding
    		// nothing else becomes an empty map, which callers treat as nothing to change.
    		for(String i_skey : p_values.keySet())
    			if(i_skey.startsWith("metadata.library.")){
    				HashMap<String, Object> i_values = new HashMap<String, Object>(p_values.size());
    				for(String i_key : p_values.keySet())
    					if(!i_key.startsWith("metadata.library."))
    						i_values.put(i_key, p_values.get(i_key));
    				return i_values;    			
    			}
    		// When nothing is filtered, the caller's own map is returned and passed on to the
    		// queued task, not a copy.
    		return p_values;
    	}

    	/**
    	 * Queues a task that changes the metadata of the given target.
    	 * Returns NULL when there is nothing to change.
    	 */
    	public pMediaLibrary_FutureTask changeMetadata(String p_username, Object m_target, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues){
    		if(m_target == null)
    			return null;
    		// The targets are checked before the values, so a call with no values still runs the
    		// parameter check.
    		m_handler_update.checkParameters(m_target);
    		if(p_values == null || p_values.size() < 1)
    			return null;
    		p_values = getFilteredValues(p_values);
    		if(p_values == null || p_values.size() < 1)
    			return null;
    		// The state monitor is held across the RUNNING check and the queuing, so the check and
    		// the start of the task happen under one lock.
    		synchronized (m_handler_state) {
    			m_handler_state.assertState(pStateHandler.STATE.RUNNING);
    			pRunnable_SetMetadata i_runnable = new pRunnable_SetMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
    			// Level 0 and priority 0.
    			return m_handler_threads.start(i_runnable, 0);
    		}
    	}

    	/**
    	 * Queues a task that changes the metadata of the given targets.
    	 * Returns NULL when there is nothing to change.
    	 */
    	public pMediaLibrary_FutureTask changeMetadata(String p_username, Object[] m_targets, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues){
    		if(m_targets == null)
    			return null;
    		m_handler_update.checkParameters(m_targets);
    		if(p_values == null || p_values.size() < 1)
    			return null;
    		p_values = getFilteredValues(p_values);
    		if(p_values == null || p_values.size() < 1)
    			return null;
    		synchronized (m_handler_state) {
    			m_handler_state.assertState(pStateHandler.STATE.RUNNING);
    			pRunnable_SetMetadata_Multiple i_runnable = new pRunnable_SetMetadata_Multiple(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
    			return m_handler_threads.start(i_runnable, 0);
    		}
    	}

    	/**
    	 * Queues a task that changes the metadata of all documents of the given group.
    	 * Returns NULL when there is nothing to change.
    	 */
    	public pMediaLibrary_FutureTask changeMetadataRecursive(String p_username, pMediaDocumentGroup p_group, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues){
    		if(p_group == null)
    			return null;
    		m_handler_update.checkParameters(p_group);
    		if(p_values == null || p_values.size() < 1)
    			return null;
    		p_values = getFilteredValues(p_values);
    		if(p_values == null || p_values.size() < 1)
    			return null;
    		synchronized (m_handler_state) {
    			m_handler_state.assertState(pStateHandler.STATE.RUNNING);
    			pRunnable_SetMetadata_Recursive i_runnable = new pRunnable_SetMetadata_Recursive(p_username, p_group, p_values, p_rename, p_replace, p_addvalues);
    			return m_handler_threads.start(i_runnable, 0);
    		}
    	}

    	/**
    	 * Queues a task that adds the values of that metadata type to the given targets.
    	 * Returns NULL when all values are NULL or the type cannot be changed.
    	 */
    	public pMediaLibrary_FutureTask addValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values){
    		if(m_targets == null)
    			return null;
    		m_handler_update.checkParameters(m_targets);
    		if(p_values == null || p_values.length < 1)
    			return null;
    		// A value array whose entries are all null counts as nothing to add and queues no
    		// task.
    		int i_null = 0;
    		for(Object i_value : p_values)
    			if(i_value == null) i_null++;
    		if(p_values.length == i_null)
    			return null;
    		if(pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER))
    			return null;
    		synchronized (m_handler_state) {
    			m_handler_state.assertState(pStateHandler.STATE.RUNNING);
    			pRunnable_AddValueToMetadata i_runnable = new pRunnable_AddValueToMetadata(m_targets, p_type, p_values);
    			return m_handler_threads.start(i_runnable, 0);
    		}
    	}

    	/**
    	 * Queues a task that removes the values of that metadata type from the given targets.
    	 * Returns NULL when all values are NULL or the type cannot be changed.
    	 */
    	public pMediaLibrary_FutureTask removeValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values){
    		if(m_targets == null)
    			return null;
    		m_handler_update.checkParameters(m_targets);
    		if(p_values == null || p_values.length < 1)
    			return null;
    		// A value array whose entries are all null counts as nothing to remove and queues no
    		// task.
    		int i_null = 0;
    		for(Object i_value : p_values)
    			if(i_value == null) i_null++;
    		if(p_values.length == i_null)
    			return null;
    		if(pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER))
    			return null;
    		synchronized (m_handler_state) {
    			m_handler_state.assertState(pStateHandler.STATE.RUNNING);
    			pRunnable_RemoveValueFromMetadata i_runnable = new pRunnable_RemoveValueFromMetadata(m_targets, p_type, p_values);
    			return m_handler_threads.start(i_runnable, 0);
    		}
    	}
    }

	static class pHandler_Threads implements pObject.pCanDispose, pString.pHasJSONString{
        
		/**
		 * Levels run from 0 to 3, so the executor arrays have four slots.
		 */
		private static int MAX_THREAD_LEVEL = 3;

		static class pHandler_Threads_Runnable extends pSwingUtil.pRunnable {
			
			pMediaLibrary                 m_library;
            private pSwingUtil.pRunnable  m_runnable;
            pMediaLibrary_FutureTask      m_data_task;

            public pHandler_Threads_Runnable(pMediaLibrary p_library, ThreadGroup p_group, pSwingUtil.pRunnable p_runnable) {
            	// Each wrapper gets a fresh random UUID as its ID, whatever the wrapped runnable's
            	// ID is.
            	super(pUUIDUtil.toString(UUID.randomUUID()), null);
            	m_library  = p_library;
                m_runnable = p_runnable;
                setTitle(p_runnable.getTitle());
                // Status changes of this task are forwarded to the library under "notify.status".
                getChangeSupport().forwardChanges("notify.status", p_library);
                // The library is opened with this task as holder and closed again in dispose(). A
                // failure here is only logged, so the task is still built and queued.
                try{pMediaLibrary.openLibrary(m_library.getFolder(), this, true);}catch(Throwable ex){if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to open library for task: ", this.toString(),ex);}
            }
            
            public void dispose(){
            	pMediaLibrary.closeLibrary(m_library, this);
                getChangeSupport().stopForwardChanges("notify.status", m_library);
                // After this point getValue and putValue return null, which is why they test for a
                // wrapped runnable.
                m_runnable = null;
                // the rest of the disposal is delayed by five minutes
	    		pFramework.getDefaultInstance().getDefaultTimer().schedule(
	    		new Runnable(){
	    			public void run() {
	        			// 300000 ms is the five-minute delay.
	        			pHandler_Threads_Runnable.super.dispose();
	        		}
	    		}, 300000L, TimeUnit.MILLISECONDS);
            }
            
            public void setFutureTask(pMediaLibrary_FutureTask p_task){m_data_task=p_task;}

			@Override
			public final void run() {
				try{
					if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary","Locking library for task: ", this.getTitle());
					if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary","Running task: ", m_runnable.getID(), "... ", m_runnable instanceof pHasSequencingID ? ((pHasSequencingID)m_runnable).getSequencingID() : null);
	            	// If run() throws, no end time is set, but dispose() still runs in the finally
	            	// block. A wrapper therefore runs at most once.
	            	m_runnable.setStartTime(System.currentTimeMillis());
	            	m_runnable.run();
	            	m_runnable.setEndTime(System.currentTimeMillis());
					if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary","Running task: ", m_runnable.getID(), "... ", m_runnable instanceof pHasSequencingID ? ((pHasSequencingID)m_runnable).getSequencingID() : null, "Done.");
				}finally{this.dispose();}
			}
			
			@Override
			public String toString(){return this.getTitle();}

			public Object getValue(String p_key){
				return m_runnable != null ? m_runnable.getValue(p_key) : null;
			}

			/**
			 * Sets the given value on the wrapped runnable, if any.
			 */
			@Override
			public Object putValue(String p_key, Object p_value){
				return m_runnable != null ? m_runnable.putValue(p_key, p_value) : null;
			}
		}
		
		/**
		 * This lock must be declared before m_factory_threads. That initializer calls
		 * getThreadGroup(), which synchronizes on this field, and fields initialize in declaration
		 * order.
		 */
		private Object                                            m_data_lock              = new Object();
		private pSimpleListUnion                                  m_list_tasks;
		private ThreadFactory                                     m_factory_threads        = new pThreadFactory(this.getThreadGroup(), "Media Library ", true);
		private ThreadFactory[]                                   m_factory_old;
		private pSequencedThreadPoolExecutor[]                    m_executor;
		private ThreadGroup                                       m_threads;
		private pMediaLibrary                                     m_library;
		
		public pHandler_Threads(pMediaLibrary p_library) {
			m_library = p_library;
		}
		
		private void close(){
			// The task list is closed only when no executor has queued work left.
			synchronized (m_data_lock) {
				boolean i_busy = false;
				if(m_executor != null)
					for(pSequencedThreadPoolExecutor i_executor : m_executor)
						if(i_executor != null && i_executor.getQueue().size() > 0) {i_busy = true;break;}
				if(!i_busy && m_list_tasks != null)
					m_list_tasks.close();
			}
		}

		@Override
		public void dispose() {
			if(m_executor != null){
				for(int i=0;i<m_executor.length; i++){
					pSequencedThreadPoolExecutor i_executor = m_executor[i];
					if(i_executor != null){
						i_executor.shutdown();
						// Each executor gets back the factory saved for the same slot in
						// getExecutor() before it is disposed.
						i_executor.setThreadFactory(m_factory_old[i]);
						i_executor.dispose();
					}
				}
				m_executor = null;
				m_factory_old = null;
			}
			if(m_factory_threads != null) m_factory_threads = null;
		}

        public pSimpleList getTaskList() {
        	synchronized (m_data_lock) {
	            if(m_list_tasks == null){
	            	m_list_tasks = new pSimpleListUnion();
	                // One list is added per level, taken from whatever executor getExecutor
	                // returns for that level.
	                for(int i=0;i<=MAX_THREAD_LEVEL; i++)
	                	m_list_tasks.getLists().addElement(getExecutor(i).getAllList());
	            }
			}
            return m_list_tasks;
        }
		
        public ThreadGroup getThreadGroup(){
        	ThreadGroup i_threads;
			synchronized (m_data_lock) {
		        if(m_threads == null)
		        	m_threads = new ThreadGroup("Media Library");
		        i_threads = m_threads;
			}
			return i_threads;
        }
        
		private pSequencedThreadPoolExecutor getExecutor(int n){
			if(n<0) n = 0;
			if(n>(MAX_THREAD_LEVEL)) n=MAX_THREAD_LEVEL;
			// After the clamping, n is set to 0, so every level resolves to the executor in slot
			// 0.
			n = 0;
			synchronized (m_data_lock) {
				if(m_executor == null)
					m_executor = new pSequencedThreadPoolExecutor[MAX_THREAD_LEVEL+1];
				if(m_factory_old == null)
					m_factory_old = new ThreadFactory[MAX_THREAD_LEVEL+1];
				if(m_executor[n] == null){
					// Two core and two maximum threads, a 10000 ms keep-alive and a priority
					// queue. The executor's own factory is kept so dispose() can restore it.
					m_executor[n] = new pSequencedThreadPoolExecutor(pUUIDUtil.toString(UUID.randomUUID()), 2, 2, 10000L, TimeUnit.MILLISECONDS, new pPriorityBlockingQueue());
					m_factory_old[n] = m_executor[n].getThreadFactory();
					m_executor[n].setThreadFactory(m_factory_threads);
				}
				return m_executor[n];
			}
		}
		
		public pMediaLibrary_FutureTask start(pSwingUtil.pRunnable p_runnable, int n){return start(p_runnable, n, 0);}
		
		public pMediaLibrary_FutureTask start(pSwingUtil.pRunnable p_runnable, int n, int p_priority){
			// The wrapper opens the library as soon as it is built, before the duplicate check
			// below.
			pHandler_Threads_Runnable i_runnable = new pHandler_Threads_Runnable(m_library, this.getThreadGroup(), p_runnable);
			pMediaLibrary_FutureTask i_task = new pMediaLibrary_FutureTask(i_runnable); 
			i_task.setPriority(p_priority);
			i_runnable.setFutureTask(i_task);
			// The duplicate check and the execute call share one lock, so two callers cannot both
			// queue the same task ID.
			synchronized (m_data_lock) {
				if(m_executor != null)
					for(pSequencedThreadPoolExecutor i_executor : m_executor)
						if(i_executor != null)
							if(i_executor.contains(i_task.getTaskID())){
								// If the ID is already queued, the new wrapper is disposed so its
								// library hold is released, and null is returned.
								i_runnable.dispose();
								return null;
							}
				getExecutor(n).execute(i_task, i_task.getTaskID());
				return i_task;
			}
		}
		
		public void remove(String p_taskid, int n){
			synchronized (m_data_lock) {
				getExecutor(n).remove(p_taskid);
			}
		}
		
		public void clear(){
			m_library = null;
		}

		@Override
		public String toJSONString() {
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			append(i_result);
			return i_result.toJSONString();
		}
		
		@Override
		public void append(pJSONObjectBuilder p_builder) {
			int i_size  = 0;
			// A maximum of zero or less means no limit on the listed entries.
			int i_list_max_size = p_builder.getOptions().getListMaxSize();
			p_builder.addArray("threads");
			synchronized (m_data_lock) {
				// Entries are listed only while the task list has not been built.
				if(m_list_tasks == null){
					for(int i=0; i<=0; i++){
						pManagedThreadPoolExecutor i_executor = this.getExecutor(i);
						Object[] i_list = i_executor.getAllList().getObjectList();
						for(Object i_obj : i_list){
							if(i_obj == pSequencedThreadPoolExecutor.DO_NOTHING)
								continue;
							// i_size counts every entry, including those past the maximum. "total"
							// is the full count even when the array is cut short.
							if(i_size < (i_list_max_size > 0 ? i_list_max_size : Integer.MAX_VALUE)){
								if(i_obj instanceof pString.pHasJSONString)
									p_builder.addArrayJSONValue(((pString.pHasJSONString)i_obj).toJSONString());
								else if(i_obj instanceof pMediaLibrary_FutureTask){
									p_builder.addArrayObject();
									Runnable i_run = ((pMediaLibrary_FutureTask)i_obj).getRunnable();
									if(i_run instanceof pHasID)
										p_builder.addMember("id", ((pHasID)i_run).getID());
									if(i_run instanceof pHasTitle)
										p_builder.addMember("title", ((pHasTitle)i_run).getTitle());
									if(i_executor.isExecuted((Runnable)i_obj))
										p_builder.addMember("executed", true);
									if(i_run instanceof pHasStartTime){
										// Future-task times come from System.currentTimeMillis()
										// in the wrapper's run() and are written unchanged.
										long i_start = ((pHasStartTime)i_run).getStartTime();
										if(i_start > 0)
											p_builder.addDateMember("started", i_start);
									}
									if(i_run instanceof pHasEndTime){
										long i_end = ((pHasEndTime)i_run).getEndTime();
										if(i_end > 0)
											p_builder.addDateMember("ended", i_end);
									}
									if(i_run instanceof pSwingUtil.pRunnable){
										Object i_status = ((pSwingUtil.pRunnable)i_run).getValue("notify.status");
										if(i_status != null)
											p_builder.addMember("status", i_status.toString());
									}
									p_builder.closeObject();
								}
								else{
				    				p_builder.addArrayObject();
									if(i_obj instanceof pHasTitle)
										p_builder.addMember("title", ((pHasTitle)i_obj).getTitle());
									if(i_executor.isExecuted((Runnable)i_obj))
										p_builder.addMember("executed", true);
									if(i_obj instanceof pHasStartTime){
										long i_start = ((pHasStartTime)i_obj).getStartTime();
										if(i_start > 0)
											p_builder.addDateMember("started", i_start/1000000L);
									}
									if(i_obj instanceof pHasEndTime){
										long i_end = ((pHasEndTime)i_obj).getEndTime();
										if(i_end > 0)
											p_builder.addDateMember("ended", i_end/1000000L);
									}
									if(i_obj instanceof pHasValues){
										Object i_status = ((pHasValues)i_obj).getValue("notify.status");
										if(i_status != null)
											p_builder.addMember("status", i_status.toString());
									}
									p_builder.closeObject();
								}
							}
							i_size++;
						}
					}
				}
			}
			p_builder.closeArray();
			p_builder.addMember("total", i_size);
			p_builder.addMember("paused", this.paused());
		}
		
		public void pause(){
			if(m_executor != null){
				for(pSequencedThreadPoolExecutor i_executor : m_executor)
					if(i_executor != null)
						i_executor.pause();
			}
		}
		
		/**
		 * Only the first non-null executor is asked, so its state stands for all of them.
		 */
		public boolean paused(){
			if(m_executor != null){
				for(pSequencedThreadPoolExecutor i_executor : m_executor)
					if(i_executor != null)
						return i_executor.paused();
			}
			return false;
		}

		public void resume(){
			if(m_executor != null){
				for(pSequencedThreadPoolExecutor i_executor : m_executor)
					if(i_executor != null)
						i_executor.resume();
			}
		}
		
		public void purge(){
			if(m_executor != null){
				for(pSequencedThreadPoolExecutor i_executor : m_executor)
					if(i_executor != null){
						boolean i_paused = i_executor.paused();
						// The executor is paused so no waiting task starts while the waiting list
						// is emptied. It is resumed only if it was running before.
						i_executor.pause();
						for(Object i_obj : i_executor.getWaitingList().getObjectList())
							i_executor.remove((Runnable)i_obj);
						if(!i_paused) i_executor.resume();
					}
			}
		}
    }

    class pHandler_Update{
    	
    	
    	private pHandler_Update(){}
	}
}
