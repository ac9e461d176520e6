package com.ixdalio.common.webapp;

/**
 * Marks the activity that hosts the web app; the web-app classes reach it only through the
 * loader and image-cache callbacks.
 */
public interface IWebApp {
}
