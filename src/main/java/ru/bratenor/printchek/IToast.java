package ru.bratenor.printchek;

public interface IToast {
    /**
     * Shows the string resource id as a toast, for long when isLong.
     */
    void Toast(int id, boolean isLong);
}
