/*
 * Measures elapsed wall-clock milliseconds from start to either now or a recorded stop time. Both
 * fields use -1 to mean "not set".
 */
package welrenex;

public class StopWatch {

    //in milliseconds
    private long startTime;
    private long stopTime;

    public StopWatch() {
        reset();
    }

    public void start() {
        // A second start throws until reset puts startTime back to -1.
        if (startTime > 0) {
            throw new IllegalStateException("<StopWatch><1>You have already started the StopWatch!");
        }
        startTime = System.currentTimeMillis();
    }

    public void reset() {
        startTime = -1;
        stopTime = -1;
    }

    public long getElapsedTime() {
        if (startTime < 0) {
            throw new IllegalStateException("<StopWatch><3>You must start the StopWatch to get a time!");
        }
        // While stopTime is negative, the time is measured up to now, e.g. started at 1000 and
        // read at 1250 gives 250.
        return stopTime < 0 ? System.currentTimeMillis() - startTime : stopTime - startTime;
    }
}
