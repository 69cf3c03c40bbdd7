/*
 * Starts the Quartz scheduler from static settings, which must be filled in before a
 * TemplateConfig is built. The constructor prints the library version, then reads enableScheduler
 * once. If it is set, a timer fires 10 seconds later, starts the default scheduler and gives each
 * class in jobs a trigger that repeats every schedulerIntervalInSeconds.
 */
package entry;

import garroTo.Constant;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class TemplateConfig {

	public static boolean enableScheduler = false;
	/**
	 * Read only when the timer fires, so classes added within the first 10 seconds are still
	 * scheduled.
	 */
	public static ArrayList<Class<? extends Job>> jobs = new ArrayList<Class<? extends Job>>();
	public static int schedulerIntervalInSeconds = 60;

	public TemplateConfig() {
		configConstant();

		checkScheduler();
	}

	public void configConstant() {

		System.out.print("Template " + Constant.templateLibraryVersion + " Started");
	}

	@SuppressWarnings("deprecation")
	private void checkScheduler() {
		// Read only at construction; turning it on later schedules nothing.
		if (enableScheduler) {
			new Timer().schedule(new TimerTask() {
				public void run() {
					System.out.println("Connector Scheduler init");
					SchedulerFactory schedFact = new StdSchedulerFactory();
					Scheduler sched;
					try {
						sched = schedFact.getScheduler();
						sched.start();

						for (Class<? extends Job> jobClass : jobs) {
							// Job key name is the class's toString(), e.g. "class
							// job.ConnectorRegisterJob", which ConnectorRegisterJob.removeJob
							// finds by substring. Listing a class twice gives a duplicate key, and
							// scheduleJob then throws.
							JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobClass.toString(), "group1").build();
							Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobClass.toString(), "group1").startNow()
									.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(schedulerIntervalInSeconds)
											.repeatForever())
									.build();
							sched.scheduleJob(job, trigger);
						}

					} catch (SchedulerException e) {
						e.printStackTrace();
						// Any scheduler failure, including a duplicate key, ends the whole JVM.
						System.exit(1);
					}

				}
			}, 10000); // start after 10 secs
		}
	}

}
