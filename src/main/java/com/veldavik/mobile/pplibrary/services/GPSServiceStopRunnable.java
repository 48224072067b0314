/*
 * Runnable that calls stopSelf on the GPSService it was given. Instances can only be made through
 * create.
 */
package com.veldavik.mobile.pplibrary.services;

final class GPSServiceStopRunnable implements Runnable {
    private final GPSService service;

    private GPSServiceStopRunnable(GPSService service) {
        this.service = service;
    }

    public static Runnable create(GPSService service) {
        return new GPSServiceStopRunnable(service);
    }

    @Override
    public void run() {
        service.stopSelf();
    }
}
