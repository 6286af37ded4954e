package com.selvolix.mkv.properties;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.regex.Pattern;

/**
 * Validation depends only on the value: the member argument of checkValue and acceptValue is never
 * read.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvStringPropertyGroup implements MkvPropertyGroup {

  private final String name;
  private final String defaultValue;
  private final String description;
  private final Pattern pattern;

  /**
   * Create a string MkvPropertyGroup.
   *
   * @param name the property group name
   * @param def the default value
   * @param description the property group description
   */
  public MkvStringPropertyGroup(String name, String def, String description) {
    this(name, def, description, (Pattern) null);
  }

  /**
   * Create a string MkvPropertyGroup.
   *
   * @param name the property group name
   * @param def the default value
   * @param description the property group description
   * @param regexp the validation regular expression
   */
  public MkvStringPropertyGroup(String name, String def, String description, String regexp) {
    // The regexp is compiled here, so invalid syntax or a null regexp throws at construction.
    this(name, def, description, Pattern.compile(regexp));
  }

  /**
   * Create a string MkvPropertyGroup.
   *
   * @param name the property group name
   * @param def the default value
   * @param description the property group description
   * @param pattern the validation pattern
   */
  MkvStringPropertyGroup(String name, String def, String description, Pattern pattern) {
    // The default may be null here, unlike MkvStringProperty; name and description may not. This
    // constructor is package-private, so outside callers supply a regexp string or no pattern.
    if (name == null || description == null)
      throw new NullPointerException();
    this.name = name;
    this.defaultValue = def;
    this.description = description;
    this.pattern = pattern;
  }

  /**
   * @see MkvPropertyGroup
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @see MkvPropertyGroup
   */
  @Override
  public String getDefaultValue() {
    // Returns the constructor value directly. Unlike MkvStringProperty, there is no QoS override
    // lookup.
    return defaultValue;
  }

  /**
   * @see MkvPropertyGroup
   */
  @Override
  public String getDescription() {
    return description;
  }

  /**
   * @see MkvPropertyGroup
   */
  @Override
  public void checkValue(String member, String value)
      throws Throwable {
    if (pattern != null) {
      // member is ignored, and the whole value must match the pattern.
      if (!pattern.matcher(value).matches()) {
        throw new MkvException("String format exception");
      }
    }
  }

  /**
   * @see MkvPropertyGroup
   */
  @Override
  public boolean acceptValue(String member, String value) {
    return false;
  }
} // end class MkvStringPropertyGroup
