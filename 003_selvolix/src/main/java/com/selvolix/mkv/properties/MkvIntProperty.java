package com.selvolix.mkv.properties;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv.qos.MkvQoSSettings;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * MkvIntProperty represents a global setting whose value is
 * an integer.
 *
 * @see MkvProperty#getDefaultValue()
 *
 */
@Keep
@KeepPublicClassMemberNames
public class MkvIntProperty implements MkvProperty {

  private final String name;
  private final int defaultValue;
  private final int minValue;
  private final int maxValue;

  /**
   * Create a MkvIntProperty.
   *
   * @param name the name
   * @param def the default value
   */
  public MkvIntProperty(String name, int def) {
    // Uses the full int range, so checkValue rejects only text that does not parse.
    this(name, def, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  /**
   * @deprecated A description for a property is not used by the platform
   */
  @Deprecated
  public MkvIntProperty(String name, int def, String description) {
    this(name, def, description, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  /**
   * @deprecated A description for a property is not used by the platform
   */
  @Deprecated
  public MkvIntProperty(String name, int def, String description, int min_value, int max_value) {
    // The description is dropped, so getDescription always returns an empty string.
    this(name, def, min_value, max_value);
  }

  /**
   * Create a MkvIntProperty.
   *
   * @param name the name
   * @param def the default value
   * @param min_value the minimum permitted value
   * @param max_value the maximum permitted value
   */
  public MkvIntProperty(String name, int def, int min_value, int max_value) {
    if (name == null)
      throw new NullPointerException();
    // Requires min <= def <= max. For example, min 1, max 10 and def 0 throws
    // IndexOutOfBoundsException, not IllegalArgumentException.
    if (min_value > max_value || def < min_value || def > max_value)
      throw new IndexOutOfBoundsException();
    this.name = name;
    this.defaultValue = def;
    this.minValue = min_value;
    this.maxValue = max_value;
  }

  /**
   * Get the property name.
   *
   * @return the property name
   * @see MkvProperty
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Get the property default value.
   *
   * @return the default value
   * @see MkvProperty
   */
  @Override
  public String getDefaultValue() {
    // A QoS override takes precedence. With no Mkv instance or no QoS, the built-in default is
    // used.
    Mkv mkv = Mkv.getInstance();
    MkvQoS qos = mkv != null ? mkv.getQoS() : null;
    // MkvQoS upper-cases the name for this lookup, so an override set under any letter case
    // matches.
    String overridden = MkvQoSSettings.getOverriddenPropertyDefault(qos, name);

    // The built-in default is returned as decimal text, so 42 becomes "42". An override string is
    // returned as stored.
    return overridden != null ? overridden : Integer.toString(defaultValue);
  }

  /**
   * Get the property description.
   * A description for a property is not used by the platform
   *
   * @return the property description
   * @see MkvProperty
   */
  @Override
  public String getDescription() {
    return "";
  }

  /**
   * Check if the string given in input can be cast into an integer and
   *   also that the obtained value is in the range defined when creating
   *   this MkvIntProperty object.
   *
   * @param value the value to test
   * @see MkvProperty
   */
  @Override
  public void checkValue(String value)
      throws Throwable {
    try {
      // A null value also throws NumberFormatException, so it is reported as Bad Number Format.
      int newval = Integer.parseInt(value);
      // Bounds are inclusive: with range 1..10, 10 passes and 11 fails.
      if (newval < minValue || newval > maxValue)
        throw new MkvException("Out of range");
    } catch (NumberFormatException ne) {
      throw new MkvException("Bad Number Format");
    }
  }

  /**
   * @see MkvProperty
   */
  @Override
  public boolean acceptValue(String value) {
    return false;
  }
} // end class MkvIntProperty
