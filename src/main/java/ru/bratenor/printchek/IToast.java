package ru.bratenor.printchek;

public interface IToast {
    /**
     * rc is a result code; bShow says whether to display it.
     */
    void Toast(int rc, boolean bShow);
}
