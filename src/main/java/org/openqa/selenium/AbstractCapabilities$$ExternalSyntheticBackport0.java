/*
 * Declares an empty final class with no members in this package.
 */
package org.openqa.selenium;

public final class AbstractCapabilities$$ExternalSyntheticBackport0 {}
