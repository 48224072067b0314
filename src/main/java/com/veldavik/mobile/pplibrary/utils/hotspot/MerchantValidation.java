package com.veldavik.mobile.pplibrary.utils.hotspot;

import java.util.Date;

/**
 * Progress of a validation at one business, fed by the beacon ticks of the validation SDK. A tick
 * gives the percent of the required stay already done and the time left until the validation.
 */
public class MerchantValidation
{
    /**
     * Without a tick for this long the parker counts as out of range. HotSpot stops listing a
     * validation after 20 s without a tick, so this must stay below that.
     */
    private static final long STALL_TIME_MS = 10 * 1000;

    private final int businessId;
    private final String businessName;
    private final long totalTimeMs;
    private final Date createdDate;
    private double currentPercent;
    private Date endDate;
    private Date lastBeaconTick;

    public MerchantValidation(int businessId, String businessName, int currentPercent, double timeToEventMs)
    {
        this.businessId = businessId;
        this.businessName = businessName;
        this.currentPercent = currentPercent;
        this.createdDate = new Date();
        this.totalTimeMs = totalTimeMs(currentPercent, timeToEventMs);
        this.endDate = new Date(createdDate.getTime() + (long) timeToEventMs);
    }

    /**
     * When the parker arrived, as implied by a tick: with 25 percent done and 30 minutes left the
     * whole stay is 40 minutes, so the start was 10 minutes ago.
     */
    public static Date startDate(int currentPercent, int timeToEventMs)
    {
        long elapsed = totalTimeMs(currentPercent, timeToEventMs) - Math.max(0, timeToEventMs);
        return new Date(System.currentTimeMillis() - Math.max(0, elapsed));
    }

    /**
     * At 0 or 100 percent the whole stay cannot be told from the tick, so only the time left counts.
     */
    private static long totalTimeMs(double percent, double timeToEventMs)
    {
        if (percent <= 0 || percent >= 100) {
            return (long) Math.max(0, timeToEventMs);
        }
        return (long) (timeToEventMs / (1.0 - percent / 100.0));
    }

    public int getBusinessId() { return businessId; }

    public String getBusinessName() { return businessName; }

    public double getCurrentPercent() { return currentPercent; }

    /**
     * Reaching 100 percent ends the stay now; the validation then waits for the server's
     * completion.
     */
    public void setCurrentPercent(int currentPercent)
    {
        this.currentPercent = currentPercent;
        if (currentPercent >= 100 && endDate.after(new Date())) {
            endDate = new Date();
        }
    }

    public Date getLastBeaconTick() { return lastBeaconTick; }

    public void setLastBeaconTick(Date lastBeaconTick) { this.lastBeaconTick = lastBeaconTick; }

    public Date getEndDate() { return endDate; }

    public boolean isOngoing() { return currentPercent < 100; }

    public boolean isPendingCompletion() { return currentPercent >= 100; }

    public boolean isStalled()
    {
        Date lastSeen = lastBeaconTick != null ? lastBeaconTick : createdDate;
        return System.currentTimeMillis() - lastSeen.getTime() > STALL_TIME_MS;
    }

    /**
     * Whole minutes still needed at the current percent, e.g. 40 minutes in all at 50 percent
     * gives 20.
     */
    public int getMinutesRemaining()
    {
        double remainingMs = totalTimeMs * Math.max(0, 100 - currentPercent) / 100.0;
        return (int) (remainingMs / (60 * 1000));
    }
}
