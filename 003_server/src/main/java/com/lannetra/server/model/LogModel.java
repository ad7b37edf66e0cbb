/*
 * Declares a model type that has no fields or methods of its own.
 */
package com.lannetra.server.model;

public class LogModel {
}
