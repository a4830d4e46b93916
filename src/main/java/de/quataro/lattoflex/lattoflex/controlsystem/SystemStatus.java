/*
 * Holds an enabled flag for each of six motors, all false at construction; the setter ignores
 * indices of 6 or more, the getter returns false for them, and only the upper bound is checked.
 */
package de.quataro.lattoflex.lattoflex.controlsystem;

/**
 * Class represents the current status of the lifting plate
 */
public class SystemStatus {

    public boolean motorEnabled[] = new boolean[6];

    public SystemStatus() {
        motorEnabled[0] = false;
        motorEnabled[1] = false;
        motorEnabled[2] = false;

        motorEnabled[3] = false;
        motorEnabled[4] = false;
        motorEnabled[5] = false;
    }

    public void setMotorEnabled(int motorIndex, boolean enabled) {
        if (motorIndex < motorEnabled.length) {
            motorEnabled[motorIndex] = enabled;
        }
    }

    public boolean getMotorEnabled(int motorIndex) {
        return motorIndex < motorEnabled.length ? motorEnabled[motorIndex] : false;
    }
}
