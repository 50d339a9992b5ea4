package prinovan.util;

import java.util.Properties;
import java.util.concurrent.CancellationException;

import org.slf4j.config.ConfigurableLogFactory;
import org.slf4j.config.ConfigurableLogger;

import prinovan.config.PropertiesWrapper;

/**
 * An abstract implementation of a Thread which executes an abstract method
 * periodically.
 * <p>
 * When using this class it is necessary to provide the thread with a name and a
 * period, which is the number of milliseconds between executions of the "perform"
 * method implemented by the subclass.
 * <p>
 * When "start" has been called, the thread will execute the subclass
 * implementation of the "perform" method either immediately or after one
 * period, depending on "startImmediately", and then at regular intervals
 * according to the specified period, measured from the start of the previous
 * execution. The loop ends when the thread is interrupted, when "perform"
 * throws a CancellationException, or when it throws any other exception.
 */
public abstract class PeriodicThread extends Thread {
    /**
     * Shared by every instance and read only in the constructor, so useConfiguration affects only
     * threads created after the call.
     */
    private static PropertiesWrapper loggerConfig = ConfigurableLogFactory
            .getDefaultConfiguration();

    public static void useConfiguration(PropertiesWrapper config) {
        loggerConfig = config;
    }

    private final long period;
    private final ConfigurableLogger logger;
    private final boolean startImmediately;

    public PeriodicThread(String threadName, long period) {
        this(threadName, period, false);
    }

    /**
     * Creates a named periodic thread.
     * 
     * @param threadName        the name of the thread
     * @param period            the period to use in milliseconds
     * @param startImmediately  whether the first execution happens without waiting one period
     */
    public PeriodicThread(String threadName, long period, boolean startImmediately) {
        super(threadName);
        this.period = period;
        this.startImmediately = startImmediately;
        logger = createLogger();
    }

    private ConfigurableLogger createLogger() {
        // getClass() gives the concrete subclass, so both the logger and its messageClass property
        // name the subclass rather than PeriodicThread.
        Class<?> thisClass = getClass();
        ConfigurableLogger logger = ConfigurableLogFactory.getClassLogger(
                thisClass, loggerConfig);
        Properties props = new Properties();
        props.setProperty("messageClass", thisClass.getName());
        logger.useConfiguration(new PropertiesWrapper(props));
        return logger;
    }

    @Override
    public final void run() {
        logger.info(getName() + " is running.");
        // With startImmediately false, the first perform happens one full period after run begins.
        long nextTime = System.currentTimeMillis();
        if (!startImmediately)
            nextTime += period;
        // interrupted() clears the interrupt flag as it tests it.
        while (!interrupted()) {
            try {
                long waitTime = nextTime - System.currentTimeMillis();
                if (waitTime > 0) {
                    sleep(waitTime);
                }
                // The next deadline is set before perform, so the period counts from the start of
                // each execution. With period 1000 and a 300 ms perform, the next sleep is 700 ms.
                // A perform longer than the period is followed at once by the next, with no
                // catch-up runs.
                nextTime = System.currentTimeMillis() + period;
                perform();
            }
            catch (InterruptedException ie) {
                break;
            }
            catch (CancellationException ce) {
                break;
            }
            catch (Exception e) {
                // Any other exception ends the thread here, so the termination message is not
                // logged.
                logger.error(getName() + " Error " + e.getMessage(), e);
                return;
            }
        }
        logger.info(getName() + " has been terminated.");
    }

    /**
     * The method to implement, which executes the thread's task.
     * Exceptions thrown from the method are caught and terminate the running of
     * the thread.
     */
    protected abstract void perform() throws Exception;
}
