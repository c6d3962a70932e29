package com.brivirex.safety_library;

import java.util.Objects;

/**
 * A safety warning with a summary, a description, a category and a severity.
 */
public class Warning
{
    public enum WarningType // The category of risk to which the warning relates
    {
        DISTANCE, BALANCE, ALTITUDE, BATTERY, SIGNAL, OUT_OF_BOUNDS, FLIGHT_ZONE
    }

    // The severity of a warning
    public enum WarningSeverity
    {
        GREEN, YELLOW, RED, GREY
    }

    private final String mWarningText; // A short summary of the warning
    private final String mDescription; // A longer description / explanation
    private final WarningSeverity mSeverity; // The severity of the warning
    private final WarningType mType; // The category of risk to which the warning relates

    /**
     *
     * @param warningText short summary of warning
     * @param description longer description / explanation of the warning
     * @param warningType the category of risk to which the warning relates
     * @param severity the severity of the warning
     */
    public Warning(
        String warningText, String description, WarningType warningType, WarningSeverity severity)
    {
        mWarningText = warningText;
        mDescription = description;
        mSeverity = severity;
        mType = warningType;
    }

    /**
     * @return The short summary of the warning
     */
    public String getWarningText() { return mWarningText; }

    /**
     * @return The description / explanation of the warning
     */
    public String getDescription() { return mDescription; }

    /**
     * @return The severity of the warning
     */
    public WarningSeverity getSeverity() { return mSeverity; }

    /**
     * @return The category of risk to which the warning relates.
     */
    public WarningType getType() { return mType; }

    /**
     * Two warnings are equal when type and summary text match; description and severity are
     * ignored, so warnings that differ only in severity collapse in a set.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return false;
        }
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof Warning))
        {
            return false;
        }
        Warning otherWarning = (Warning)other;

        if (otherWarning.mType != this.mType)
        {
            return false;
        }

        // The other warning's summary text must not be null, or this call throws.
        if (!otherWarning.mWarningText.equals(this.mWarningText))
        {
            return false;
        }

        return true;
    }

    /**
     * Must hash exactly the fields compared in equals, or hash-based sets break.
     */
    @Override
    public int hashCode()
    {
        // Only the fields compared in equals
        return Objects.hash(mWarningText, mType);
    }
}
