package com.selvolix.mkv.properties;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv.qos.MkvQoSSettings;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.regex.Pattern;

/**
 * MkvStringProperty represents a global setting whose value is
 * a string.
 *
 * @see MkvProperty#getDefaultValue()
 *
 */
@Keep
@KeepPublicClassMemberNames
public class MkvStringProperty implements MkvProperty {

  private final String name;
  private final String defaultValue;
  private final Pattern pattern;

  /**
   * Create a string MkvProperty object.
   *
   * @param name the property name
   * @param def the property default value
   */
  public MkvStringProperty(String name, String def) {
    // A null pattern makes checkValue accept every value.
    this(name, def, (Pattern) null);
  }

  /**
   * @deprecated A description for a property is not used by the platform
   */
  @Deprecated
  public MkvStringProperty(String name, String def, String description) {
    // The description is dropped and no validation pattern is set.
    this(name, def, (Pattern) null);
  }

  /**
   * Create a string MkvProperty object.
   *
   * @param name the property name
   * @param def the property default value
   * @param regexp the validation regular expression
   * @deprecated A description for a property is not used by the platform
   */
  @Deprecated
  public MkvStringProperty(String name, String def, String description, String regexp) {
    // The regexp is compiled here, so invalid syntax throws PatternSyntaxException at
    // construction, and a null regexp throws as well.
    this(name, def, Pattern.compile(regexp));
  }

  /**
   * Create a string MkvProperty object.
   *
   * @param name the property name
   * @param def the property default value
   * @param pattern the validation pattern, or null for none
   */
  public MkvStringProperty(String name, String def, Pattern pattern) {
    // Unlike MkvStringPropertyGroup, the default must be non-null, so getDefaultValue never
    // returns null.
    if (name == null || def == null)
      throw new NullPointerException();
    this.name = name;
    this.defaultValue = def;
    this.pattern = pattern;
  }

  /**
   * Return the property name.
   *
   * @return the property name
   *
   * @see MkvProperty
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Return the property default value.
   *
   * @return the property default value
   *
   * @see MkvProperty
   */
  @Override
  public String getDefaultValue() {
    // A QoS override takes precedence, with a case-insensitive name lookup. With no Mkv instance
    // or QoS, the constructor default is returned.
    Mkv mkv = Mkv.getInstance();
    MkvQoS qos = mkv != null ? mkv.getQoS() : null;
    String overridden = MkvQoSSettings.getOverriddenPropertyDefault(qos, name);

    return overridden != null ? overridden : defaultValue;
  }

  /**
   * Return the property description.
   *
   * @return the property description
   *
   * @see MkvProperty
   */
  @Override
  public String getDescription() {
    return "";
  }

  /**
   * Validate a string value.
   *
   * @param value the value to test
   *
   * @see MkvProperty
   */
  @Override
  public void checkValue(String value)
      throws Throwable {
    if (pattern != null) {
      // matches() requires the whole string to match. For example, pattern [0-9]+ rejects "12a".
      if (!pattern.matcher(value).matches()) {
        throw new MkvException("String format exception");
      }
    }
  }

  /**
   * Accept a value.
   *
   * @see MkvProperty
   */
  @Override
  public boolean acceptValue(String value) {
    return false;
  }

} // end class MkvStringProperty
