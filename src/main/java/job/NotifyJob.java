package job;

import org.quartz.Job;

/**
 * Base of the jobs that TemplateConfig schedules.
 */
public abstract class NotifyJob implements Job {
}
