package br.com.dorteto.passenger.drivermachine.util;

/**
 * Indica se o aplicativo está em primeiro plano: as telas marcam true no onResume e false no onPause.
 */
public class CheckApp {

    private static volatile boolean running = false;

    private CheckApp() {
    }

    public static void setRunning(boolean running) {
        CheckApp.running = running;
    }

    public static boolean isRunning() {
        return running;
    }
}
