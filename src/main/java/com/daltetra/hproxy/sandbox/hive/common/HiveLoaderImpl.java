/*
 * Builds a HiveConf and class loader for one embedded Hive setup, then swaps several Hive static
 * fields for session-local collections so that each HiveSession sees its own job-kill registry,
 * interrupt callbacks and function registry. The checking factory points Hive at a scratch
 * warehouse and, unless the global metastore is requested, at an embedded Derby metastore. The
 * notebook factory keeps the default metastore. Both factories must run before a HiveSession is
 * built on the result. close() then undoes the setup in independent steps: it deletes scratch
 * directories, clears reflective and object-inspector caches, unregisters non-built-in UDFs and
 * closes the static metastore PersistenceManagerFactory.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.hproxy.model.hive.HiveConfEntry;
import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.utils.IdGenerator;
import com.daltetra.hproxy.server.utils.SessionLocalList;
import com.daltetra.hproxy.server.utils.SessionLocalMap;
import com.daltetra.hproxy.utils.HiveEMRUtils;
import com.daltetra.hproxy.utils.Reflector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.PersistenceManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.HiveInterruptCallback;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.FunctionInfo;
import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.exec.WindowFunctionInfo;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Logger;

public class HiveLoaderImpl implements IHiveLoader {
	
	private Reflector reflect;
	/**
	 * URI string of the per-instance scratch warehouse, which only the checking factory sets; it
	 * stays null in notebook mode, so close() skips the HDFS deletion.
	 */
	private String fakeWarehouseDirectory;
	/**
	 * On-disk Derby metastore directory, set only by the checking factory on Hive 3 without the
	 * global metastore; close() force-deletes it when it is non-null.
	 */
	private File dbDirectory = null;
	private HiveConf conf;
	private String instanceID;
	private FileSystem fs;
	/**
	 * Installed into HadoopJobExecHelper's static fields by injectSessionLocals, so each session
	 * has its own entries; HiveSession.destroy removes them.
	 */
	private SessionLocalMap<String,String> killJobMap;
	private SessionLocalList<HiveInterruptCallback> interruptList;
	
	private static Logger logger = Logger.getLogger(HiveLoaderImpl.class);
	private static final String FETCH_WORK_SERDE_CLASS = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
	
	/**
	 * Instances come only from the two static factories, which fill the fields and call
	 * injectSessionLocals last.
	 */
	private HiveLoaderImpl() {}
	
	void setDBDirectory(File dbDirectory) {
		this.dbDirectory = dbDirectory;
	}
	
	public SessionLocalMap<String, String> getInjectedKillJobMap() {
		return killJobMap;
	}
	
	public SessionLocalList<Object> getInjectedKillJobList() {
		return killJobList013;
	}
	
	public SessionLocalList<HiveInterruptCallback> getInterruptionList() {
		return interruptList;
	}
	
	/**
	 * Builds <home>/tmp/hivechk_<sessionID>, e.g. sessionID "abc" gives the home directory URI
	 * followed by /tmp/hivechk_abc, then removes leftovers and recreates it. A failed delete is
	 * ignored and a failed mkdirs is only logged, so the URI is returned even if the directory
	 * does not exist.
	 */
	private static String initCleanWarehouse(FileSystem fs, String sessionID) throws IOException {
		Path dir = new Path(fs.getHomeDirectory(), "tmp/hivechk_" + sessionID);
		try {
			fs.delete(dir, true);
		} catch (Exception e) {
			// Don't fail if deletion fails
		}
		try {
			fs.mkdirs(dir);
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		return dir.toUri().toString();
	}
	
	/**
	 * Order matters: the scratch warehouse is created first so its URI can go into the conf, fixed
	 * defaults come next, extraConf overrides them, the class loader is extended from the final
	 * aux-jars value, and session locals are injected last.
	 */
	public static HiveLoaderImpl initTunedHiveForChecking(FileSystem fs, List<HiveConfEntry> extraConf, boolean useGlobalMetastore) throws Exception {
		if (useGlobalMetastore) {
			logger.info("Setup Hive with global metastore...");
		} else {
			logger.info("Setup Hive with fake H2 MS...");
		}

		HiveLoaderImpl hl = new HiveLoaderImpl();
		hl.instanceID = IdGenerator.generate();
		hl.fs = fs;
		hl.reflect = new Reflector(HiveLoaderImpl.class.getClassLoader());
		hl.fakeWarehouseDirectory = initCleanWarehouse(fs, hl.instanceID);
		logger.info("Using warehouse dir: " + hl.fakeWarehouseDirectory);
	
		hl.conf = new HiveConf();
		hl.conf.set("hive.session.id", hl.instanceID);
		hl.conf.set("hive.security.authorization.enabled", "false");
		hl.conf.set("hive.metastore.warehouse.dir", hl.fakeWarehouseDirectory);
			
		if (!useGlobalMetastore) {
			// An empty metastore URI list runs the metastore in-process, and every known spelling
			// of the client-factory key is pointed at the session client factory.
			hl.conf.set("hive.metastore.uris", "");
			for (String c : HiveEMRUtils.metastoreClientFactoryClassVariants()) {
				hl.conf.set(c, "org.apache.hadoop.hive.ql.metadata.SessionHiveMetaStoreClientFactory");
			}
			
			String jdbcUrl = "jdbc:h2:mem:hivechk";
			jdbcUrl = "jdbc:derby:memory:hive_check_metastore;create=true";
			// On Hive 3 the URL becomes a file-based Derby database in a fresh temp directory
			// under $DIP_HOME/tmp/hive-validation-metastore, e.g. <tempdir>/metastore. The
			// directory is recorded so close() can delete it.
			if (HVKHadoopFlavorUtils.isHive3()) {
				File subpath = new File(System.getenv("DIP_HOME"), "tmp/hive-validation-metastore");
				subpath.mkdirs();
				File dbDirectory = Files.createTempDirectory(subpath.toPath(), "derby").toFile();
				hl.setDBDirectory(dbDirectory);
				jdbcUrl = "jdbc:derby:" + dbDirectory.getAbsolutePath() + "/metastore;create=true";
			}
			hl.conf.set("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");	
			hl.conf.set("javax.jdo.option.ConnectionURL", jdbcUrl);
		}
		
		// These Hive 3 settings apply whether or not the global metastore is used.
		if (HVKHadoopFlavorUtils.isHive3()) {
			hl.conf.set("datanucleus.connectionPoolingType", "none");
			hl.conf.set("hive.metastore.transactional.event.listeners", "");
			hl.conf.unset("hadoop.security.credential.provider.path");
		}
		
		hl.conf.set("javax.jdo.option.ConnectionUserName", "");
		hl.conf.set("javax.jdo.option.ConnectionPassword", "");
			
		hl.conf.set("hive.support.quoted.identifiers", "column");
		hl.conf.setBoolean("hive.support.concurrency", false);
		hl.conf.set("hive.txn.manager","org.apache.hadoop.hive.ql.lockmgr.DummyTxnManager");
		// Auto-creating the schema with verification off lets a brand-new empty Derby database get
		// its metastore tables on first use.
		hl.conf.setBoolean("datanucleus.autoCreateSchema", true);
		hl.conf.setBoolean("datanucleus.fixedDataStore", false);
		hl.conf.setBoolean("datanucleus.schema.autoCreateAll", true);
		hl.conf.setBoolean("hive.metastore.schema.verification", false);
		hl.conf.set("hive.metastore.pre.event.listeners", "");
		hl.conf.set("hive.metastore.init.hooks", "");
		hl.conf.unset("hive.metastore.filter.hooks");
		hl.conf.set("hive.metastore.event.listeners", "");
		hl.conf.setBoolean("hive.optimize.insert.dest.volume", false);
		hl.conf.set("hive.execution.engine", "mr");

		// Disable the proto hook output directory
		hl.conf.set("hive.hook.proto.base-directory", "");
		
		// Disable the metastore metadata transformer
		hl.conf.set("metastore.metadata.transformer.class", "");

		// Scheduled queries are not needed here
		hl.conf.set("hive.metastore.scheduled.queries.enabled", "false");

		// Disable autogather for table stats
		hl.conf.set("hive.stats.autogather", "false");
			
		// Applied after all defaults, so any caller entry overrides them; a null value is stored
		// as an empty string.
		for (HiveConfEntry conf : extraConf) {
			hl.conf.set(conf.key, conf.value != null ? conf.value : "");
		}	
			
		ClassLoader loader = hl.conf.getClassLoader();
		// The aux jars value is comma-separated, e.g. "a.jar,b.jar" becomes ["a.jar", "b.jar"]. On
		// any failure the error is logged and the previous loader is kept.
		String auxJars = HiveConf.getVar(hl.conf, HiveConf.ConfVars.HIVEAUXJARS);
		if (StringUtils.isNotBlank(auxJars)) {
			String[] auxJarsPath = StringUtils.split(auxJars, ",");
			// Chooses at runtime between the static addToClassPath(ClassLoader, String[]) and the
			// AddToClassPathAction fallback, depending on which the Hive jar on the classpath
			// provides.
			if (MethodUtils.getMatchingAccessibleMethod(Utilities.class, "addToClassPath", new Class[]{ClassLoader.class, String[].class}) != null) {
				try {
					loader = Utilities.addToClassPath(loader, auxJarsPath);
				} catch (Exception e) {
					logger.error("Failed to add jars to class loader: " + auxJars, e);
				}
			} else {
				// No addToClassPath(ClassLoader, String[]) method, fall back to AddToClassPathAction
				try {
					// AddToClassPathAction is created reflectively from (loader, jar list, true)
					// and run under doPrivileged to get the extended loader.
					PrivilegedAction<ClassLoader> addAction = (PrivilegedAction<ClassLoader>)
						hl.reflect.newInstance("org.apache.hadoop.hive.ql.exec.AddToClassPathAction", 
								new Object[] { loader, Arrays.asList(auxJarsPath), true });
					loader = AccessController.doPrivileged(addAction);
				} catch (Exception e) {
					logger.error("Failed to add jars to class loader: " + auxJars, e);
				}
			}
		}
		// Set even when no jars were added; getClassLoader() and HiveSession read the loader from
		// here.
		hl.conf.setClassLoader(loader);	
		
		hl.injectSessionLocals();
		logger.info("Hive setup complete!");
		return hl;
	}
	
	public HiveConf getConf() {
		return conf;
	}
	
	/**
	 * In checking mode this is the scratch warehouse URI unless extraConf overrode
	 * hive.metastore.warehouse.dir.
	 */
	public String getWarehouse() {
		return conf.getVar(HiveConf.ConfVars.METASTOREWAREHOUSE);
	}

	/**
	 * No scratch warehouse or Derby directory is created here, so close() only runs its cache and
	 * registry cleanups. Unlike the checking factory, aux jars use only Utilities.addToClassPath
	 * with no fallback.
	 */
	public static HiveLoaderImpl initTunedHiveForNotebook(FileSystem fs, boolean forceMR, List<HiveConfEntry> extraConf) throws Exception {
		HiveLoaderImpl hl = new HiveLoaderImpl();
		hl.reflect = new Reflector(HiveLoaderImpl.class.getClassLoader());
		hl.instanceID = IdGenerator.generate();

		logger.info("Setup Hive with default MS...");
		hl.fs = fs;

		// Constructing HiveConf with SessionState.class makes getJar() report the jar that
		// contains SessionState, which is logged below.
		hl.conf = new HiveConf(SessionState.class);
		hl.conf.setVar(HiveConf.ConfVars.HIVEFETCHOUTPUTSERDE, FETCH_WORK_SERDE_CLASS);
		logger.info("HiveConf is " + HiveConf.class);
		logger.info("HiveConf jar:" + hl.conf.getJar());
		
		ClassLoader loader = hl.conf.getClassLoader();
		String auxJars = HiveConf.getVar(hl.conf, HiveConf.ConfVars.HIVEAUXJARS);
		if (StringUtils.isNotBlank(auxJars)) {
			try {
				loader = Utilities.addToClassPath(loader, StringUtils.split(auxJars, ","));
			} catch (Exception e) {
				logger.error("Failed to add jars to class loader: " + auxJars, e);
			}
		}
		hl.conf.setClassLoader(loader);
		
		// Set before extraConf is applied, so an explicit hive.execution.engine entry still wins.
		if (forceMR) {
			hl.conf.set("hive.execution.engine", "mr");
		}
		
		// Overload configuration with user data
		for (HiveConfEntry conf : extraConf) {
			hl.conf.set(conf.key, conf.value != null ? conf.value : "");
		}

		hl.injectSessionLocals();
		logger.info("Hive setup complete!");
		return hl;
	}

	// Objects we want to "customize"
	private SessionLocalList<Object> killJobList013;
	/**
	 * The three kill-registry injections are tried independently, because each Hive version has
	 * only some of those fields. Success is reached if any one works, and the collected exceptions
	 * are logged only when all three fail. The interrupt list and function registry are injected
	 * in separate try blocks, so a failure in one does not stop the others.
	 */
	private void injectSessionLocals() {
		// Job Kill mapping
		// kill job URL map
		killJobMap = new SessionLocalMap<String, String>("HIVE_KILL_JOB_MAP");
		killJobList013 = new SessionLocalList<Object>("HIVE_KILL_JOB_LIST_013");
		boolean ok = false;
		Exception e1 = null;
		Exception e2 = null;
		Exception e3 = null;
		
		// Older package location
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.HadoopJobExecHelper", "runningJobKillURIs", killJobMap);
			logger.info("Injected session local job kill map (method 1)");
			ok = true;
		} catch (Exception e) {
			e1 = e;
		}
		
		// Same Map based field in the mr package
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "runningJobKillURIs", killJobMap);
			logger.info("Injected session local job kill map (method 2)");
			ok = true;
		} catch (Exception e) {
			e2 = e;
		}
		
		// And from 0.13 it is a list of jobs instead
		
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "runningJobs", killJobList013);
			logger.info("Injected session local job kill list (method 3, Hive 0.13+)");
			ok = true;
		} catch (Exception e) {
			e3 = e;
		}

		if (!ok) {
			logger.error("Failed to inject session local job kill map/list");
			if (e1 != null) {
				logger.error(e1);
			}
			if (e2 != null) {
				logger.error(e2);
			}
			if (e3 != null) {
				logger.error(e3);
			}
		}

		// Query interruption;
		interruptList = new SessionLocalList<HiveInterruptCallback>("HIVE_INTERRUPTION_LIST");
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.common.HiveInterruptUtils", "interruptCallbacks", interruptList);
		} catch (Exception e) {
			logger.error("Failed to inject session local interruption list", e);
		}
		
		// Session local function registry
		try {
			// Both static maps are read before either is replaced, so a failed read leaves the
			// registry untouched. The current maps are passed to the SessionLocalMap constructors
			// along with their names.
			@SuppressWarnings("unchecked")
			Map<String, FunctionInfo> original_mFunctions = (Map<String, FunctionInfo>) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "mFunctions");	
			@SuppressWarnings("unchecked")
			Map<String, WindowFunctionInfo> original_windowFunctions = 
					(Map<String, WindowFunctionInfo>) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "windowFunctions");						
			SessionLocalMap<String, FunctionInfo> sessionFunctions = 
					new SessionLocalMap<String, FunctionInfo>("FUNCTIONREGISTRY_mFunctions", original_mFunctions);
			SessionLocalMap<String, WindowFunctionInfo> sessionWindowFunctions = 
					new SessionLocalMap<String, WindowFunctionInfo>("FUNCTIONREGISTRY_windowFunctions", original_windowFunctions);
			
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "mFunctions", sessionFunctions);
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "windowFunctions", sessionWindowFunctions);
		} catch (Exception e) {
			logger.error("Failed to install session local function registry", e);
		}
		 
	}	
	
	/**
	 * With doNotCleanHDFS true, only Hive.closeCurrent and the warehouse deletion are skipped.
	 * Every later step runs regardless, and each has its own try so one failure does not stop the
	 * rest.
	 */
	public void close(boolean doNotCleanHDFS) {
		if (!doNotCleanHDFS) {
			try {
				Hive.closeCurrent();
			} catch (Exception e) {
				logger.error("Error when trying to close Hive", e);
			}
			
			if (fakeWarehouseDirectory != null) {
				try {
					logger.info("Remove temporary HDFS directory");
					Path dir = new Path(fakeWarehouseDirectory);
					fs.delete(dir, true);
				} catch (Exception e) {
					logger.error("Error when trying to cleanup HDFS", e);
				}
			}
		}		
		try {
			// Try to fix Hadoop memory leaks
			logger.info("Fix Hadoop memory leaks");
			// clearCache is a non-public static method, so it is made accessible before being
			// invoked with a null receiver.
			Method clearCache = ReflectionUtils.class.getDeclaredMethod("clearCache");
			clearCache.setAccessible(true);
			clearCache.invoke(null);
		} catch (Exception e) {
			logger.error("Error when trying to clear the ReflectionUtils", e);
		}
		
		try {
			
			logger.info("Fix Hive memory leaks");
			// This reads whatever map the field currently holds, which after injectSessionLocals
			// is the session-local wrapper.
			Field mFunctionsField = FunctionRegistry.class.getDeclaredField("mFunctions");
			mFunctionsField.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, FunctionInfo> mFunctions = (Map<String, FunctionInfo>) mFunctionsField.get(null);
			
			Iterator<Map.Entry<String,FunctionInfo>> it = mFunctions.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry<String,FunctionInfo> fun = it.next();
			    // Removes an entry only if it is non-native and its class is outside both built-in
			    // packages. For example, a non-native com.example.MyUdf is removed, while
			    // org.apache.hadoop.hive.ql.udf.UDFLength is kept.
			    if (!fun.getValue().isNative() &&
			    		!fun.getValue().getFunctionClass().getName().startsWith("org.apache.hadoop.hive.ql.udf.") &&
			    		!fun.getValue().getFunctionClass().getName().startsWith("org.apache.hive.builtins.")
			    		) {
			    	logger.info("Unloaded UDF :" + fun.getValue().getDisplayName() + " ["+fun.getValue().getFunctionClass().getName()+"]");
			        it.remove();
			    }
			}			
			
		} catch (Exception e) {
			logger.error("Error when trying to unregister UDFs", e);
		}
		
		
		// Clear the LazyObjectInspectorFactory caches entirely
		try {
			logger.info("Reinitialize the LazyObjectInspectorFactory");
			// The four lazy object-inspector caches are replaced with new empty maps instead of
			// being cleared in place.
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory",
					"cachedLazySimpleStructObjectInspector", new ConcurrentHashMap<>());
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory",
					"cachedLazySimpleListObjectInspector", new ConcurrentHashMap<>());
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory",
					"cachedLazySimpleMapObjectInspector", new ConcurrentHashMap<>());
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory",
					"cachedLazyUnionObjectInspector", new ConcurrentHashMap<>());
		} catch (Exception e) {
			logger.error("Error when trying to clear the LazyObjectInspectorFactory", e);
		}

		logger.info("Deleting DB directory " + dbDirectory);

		if (dbDirectory != null) {
			try {
				FileUtils.forceDelete(dbDirectory);
			} catch (Exception e) {
				logger.error("Error while deleting metastore directory" , e);
			}
		}

		try {
			// Close and reset the static PersistenceManagerFactory of the ObjectStore
			logger.info("Close the PersistenceManagerFactory in ObjectStore");
			// After the factory is closed the static field is set to null, so ObjectStore no
			// longer holds the closed instance.
			PersistenceManagerFactory pmf = (PersistenceManagerFactory) reflect.getStaticAttribute("org.apache.hadoop.hive.metastore.ObjectStore", "pmf");
			if (pmf != null) {
				pmf.close();
				reflect.setStaticAttribute("org.apache.hadoop.hive.metastore.ObjectStore", "pmf", null);
			}

		} catch (Exception e) {
			logger.error("Error when trying to close the PersistenceManagerFactory", e);
		}
	
		logger.info("Hive closed!");		
	}

	@Override
	public ClassLoader getClassLoader() {
		// Returns the loader that the factories set, which includes the aux jars only if adding
		// them succeeded.
		return conf.getClassLoader();
	}
	  
}
