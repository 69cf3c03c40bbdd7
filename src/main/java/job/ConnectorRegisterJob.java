/*
 * Quartz job that registers one module with the gateway, then unschedules itself. Each run checks
 * that the base connector answers, refreshes the gateway URLs, and registers the module name and
 * then the module. The module's settings live in static fields set through setJobConfig, so every
 * job instance Quartz creates sees them. Any failed step before registerModulename succeeds leaves
 * the job in place, so the next trigger tries again.
 */
package job;

import common.ApgwAPIList;
import common.ConnectionSetting;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class ConnectorRegisterJob extends NotifyJob{
	static boolean isExecuting = false;
	String connectorServiceId = null;
	static String moduleName = null;
	static String apiUrl = null;
	static String indexPath = null;
	
	/**
	 * Must be called before the first trigger; until then each run stops at the moduleName check.
	 */
	public static void setJobConfig(String moduleName, String apiUrl, String indexPath){
		ConnectorRegisterJob.moduleName = moduleName;
		ConnectorRegisterJob.apiUrl = apiUrl;
		ConnectorRegisterJob.indexPath = indexPath;
	}
	
	public void execute(JobExecutionContext context) {		
		if (moduleName == null) {
			System.out.print("Module register canceled : moduleName is empty");    
			return;
		} else {
			System.out.print("module registe job start: " + moduleName);
		}
				
	
		
		if(this.connectorBaseAlive()) {
			if (ApgwAPIList.updateURLFromServer()) {
				if (moduleName != null && this.registerModulename(moduleName)) {
					System.out.print("Module register success : " + moduleName);
					//handle success
					if (ApgwAPIList.registerModule(apiUrl, indexPath, moduleName, "fit", moduleName)) {
						System.out.print("Module register success： " + moduleName);
					} else {
						System.out.print("Module register failed : " + moduleName + ", maybe module is registered already");
					}
					// The job is removed whether registerModule succeeds or not. Only a failed
					// alive check, URL refresh or name registration keeps it repeating.
					this.removeJob(ConnectorRegisterJob.class);
				} else {
					System.out.print("Module register failed : " + moduleName);	
				}
            } 
		}
	}
	
	/**
	 * Searches only jobs that are running now. Called from execute, this job is among them. Its
	 * key "class job.ConnectorRegisterJob" contains getName() "job.ConnectorRegisterJob". Returns
	 * false if nothing matches or the scheduler throws.
	 */
	protected boolean removeJob(Class<? extends Job> jobClass) {
		try {
			SchedulerFactory schedFact = new StdSchedulerFactory();
			Scheduler sched = schedFact.getScheduler();

			List<JobExecutionContext> contexts = sched.getCurrentlyExecutingJobs();
			for (int i = 0; i < contexts.size(); i++) {
				JobExecutionContext context = contexts.get(i);
				JobKey key = context.getJobDetail().getKey();				
				if(key.getName().contains(jobClass.getName())) {
					return sched.deleteJob(key);
				}
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
		} 
		return false;
	}
	
	/**
	 * The result depends only on building the params and the URL. The return value of connectToURL
	 * is not read.
	 */
	protected boolean registerModulename(String moduleName) {
    	JSONObject params = new JSONObject();
           try {
       		params.put("modulename", moduleName);
           	URL apgwUrl = new URL(ApgwAPIList.getAPGWUrl(ApgwAPIList.MODULE_NAME));
           	ConnectionSetting.connectToURL(apgwUrl, null, null, "post", params);         
           } catch (JSONException | MalformedURLException e) {
           	return false;
           }     
           return true;		
	}
	
	/**
	 * Returns true only for HTTP 200. A malformed alive-check URL gives false, with a retry note
	 * printed.
	 */
	protected boolean connectorBaseAlive() {
	   	try {
	   		URL url = new URL(ApgwAPIList.getAPGWUrl(ApgwAPIList.CONNECTOR_ALIVE_CHECK));
	   		Request request = new Request.Builder()
	   				.get()
	   				.url(url)
	   				.build();
	   		
	   		Response response = ConnectionSetting.doRequest(request, ConnectionSetting.createHttpClient(true));
	   		// Closing releases the body, and the status code can still be read afterwards.
	   		response.close();
	   		if (response.code() != 200)
	   			return false;     
	   	} catch (MalformedURLException e) {
	   		System.out.println("base connector not alive yet, will try register later");
	   		return false;
	   	}
	   	
	   	return true;
	}
}
