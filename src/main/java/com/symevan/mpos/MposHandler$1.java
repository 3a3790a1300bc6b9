package com.symevan.mpos;

class MposHandler$1 implements Runnable {

    MposHandler handler;

    @Override
    public void run() {
        // Waits 100 ms before reporting the connection; an interrupt skips the report.
        try {
            Thread.sleep(100);
            MposHandler.dispatchConnected(handler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
