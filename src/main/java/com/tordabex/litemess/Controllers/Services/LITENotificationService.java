/*
 * Declares an empty public class with no fields or methods.
 */
package com.tordabex.litemess.Controllers.Services;

public class LITENotificationService {}
