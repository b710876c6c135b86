package org.openqa.selenium.edge;

import java.util.Objects;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.Proxy;

/**
 * Specific options for the {@link EdgeDriver}.
 */
public class EdgeOptions extends MutableCapabilities {

  public EdgeOptions() {
    // Every instance starts with the Edge browser name set.
    setCapability("browserName", "MicrosoftEdge");
  }

  /**
   * @param other The capabilities to merge into this EdgeOptions object.
   * @return A reference to this EdgeOptions instance.
   */
  @Override
  public EdgeOptions merge(Capabilities other) {
    // Returns this so that merge can be chained as EdgeOptions.
    super.merge(other);
    return this;
  }

  /**
   * Sets the desired page loading strategy.
   *
   * @param strategy The desired strategy.
   */
  public void setPageLoadStrategy(String strategy) {
    // A null strategy throws at once instead of being stored.
    setCapability("pageLoadStrategy", Objects.requireNonNull(strategy));
  }

  /**
   * Returns this to allow chained calls.
   */
  public EdgeOptions setProxy(final Proxy proxy) {
    setCapability("proxy", proxy);
    return this;
  }
}
