package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvFunction extends MkvFunction {

  /**
   * Function constructor
   * 
   * @param name function name
   * @param ftype return field type
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    String name,
    MkvFieldType ftype,
    String[] arg_names,
    MkvFieldType[] arg_types,
    MkvFunctionListener lner)
    throws MkvException {

    // Delegates unchanged; none of the constructors that call super directly, other than the one
    // taking a timestamp, set IsLocal.
    super(name, ftype, arg_names, arg_types, lner);
  }

  /**
   * Function constructor using var args
   * 
   * @param name function name
   * @param ftype return field type
   * @param isVararg var args flag
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    String name,
    MkvFieldType ftype,
    boolean isVararg,
    String[] arg_names,
    MkvFieldType[] arg_types,
    MkvFunctionListener lner)
    throws MkvException {

    super(name, ftype, isVararg, arg_names, arg_types, lner);
  }

  /**
   * Function constructor using help string
   * 
   * @param name function name
   * @param ftype return field type
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param help detailed help string
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    String name,
    MkvFieldType ftype,
    String[] arg_names,
    MkvFieldType[] arg_types,
    String help,
    MkvFunctionListener lner)
    throws MkvException {

    super(name, ftype, arg_names, arg_types, help, lner);
  }

  /**
   * Function constructor using help string and var args
   * 
   * @param name function name
   * @param ftype return field type
   * @param isVararg var args flag
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param help detailed help string
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    String name,
    MkvFieldType ftype,
    boolean isVararg,
    String[] arg_names,
    MkvFieldType[] arg_types,
    String help,
    MkvFunctionListener lner)
    throws MkvException {

    super(name, ftype, isVararg, arg_names, arg_types, help, lner);
  }

  /**
   * Function constructor using help string and var args
   * 
   * @param name function name
   * @param ftype return field type
   * @param isVararg var args flag
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param help detailed help string
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    String name,
    MkvFieldType ftype,
    boolean isVararg,
    String[] arg_names,
    MkvFieldType[] arg_types,
    boolean isRetVararg,
    String[] ret_names,
    MkvFieldType[] ret_types,
    String help,
    MkvFunctionListener lner)
    throws MkvException {

    // Adds a var-args flag, names and types for the returned values alongside the single return
    // field type.
    super(name, ftype, isVararg, arg_names, arg_types, isRetVararg, ret_names, ret_types, help, lner);
  }

  /**
   * Function constructor using help string and var args for specified
   * <code>Mkv</code> object
   * 
   * @param mkv <code>Mkv</code> object instance
   * @param name function name
   * @param ftype return field type
   * @param isVararg var args flag
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param help detailed help string
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    Mkv mkv, 
    String name, 
    MkvFieldType ftype, 
    boolean isVararg,
    String[] arg_names, 
    MkvFieldType[] arg_types,
    boolean isRetVararg,
    String[] ret_names,
    MkvFieldType[] ret_types,    
    String help, 
    MkvFunctionListener lner)
    throws MkvException {
    super(mkv, name, ftype, isVararg, arg_names, arg_types, isRetVararg, ret_names, ret_types,
         help, lner);
  }

  /**
   * Function constructor using help string and var args for specified
   * <code>Mkv</code> object and package
   * 
   * @param mkv <code>Mkv</code> object instance
   * @param name function name
   * @param ftype return field type
   * @param isVararg var args flag
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param help detailed help string
   * @param pkg package name
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    Mkv mkv, 
    String name, 
    MkvFieldType ftype,
    boolean isVararg,
    String[] arg_names, 
    MkvFieldType[] arg_types, 
    String help,
    String pkg, 
    MkvFunctionListener lner)
    throws MkvException {

    // Takes a package name but no return names, types or return var-args flag.
    super(mkv, name, ftype, isVararg, arg_names, arg_types, help, pkg, lner);
  }

  /**
   * Function constructor using help string and var args for specified
   * <code>Mkv</code> object and package
   * 
   * @param mkv <code>Mkv</code> object instance
   * @param name function name
   * @param ftype return field type
   * @param isVararg var args flag
   * @param arg_names array of arguments names
   * @param arg_types array of arguments types
   * @param help detailed help string
   * @param pkg package name
   * @param lner function event listener
   */
  public PrivateMkvFunction(
    Mkv mkv, 
    String name, 
    MkvFieldType ftype,
    boolean isVararg,
    String[] arg_names, 
    MkvFieldType[] arg_types,
    boolean isRetVararg,
    String[] ret_names,
    MkvFieldType[] ret_types,
    String help,
    String pkg, 
    MkvFunctionListener lner)
    throws MkvException {

    super(mkv, name, ftype, isVararg, arg_names, arg_types, isRetVararg, ret_names, ret_types,
          help, pkg, lner);
  }
  
  /**
   * Function constructor using help string and var args for specified
   * <code>Mkv</code> object and package, from, orig
   * 
   * @param mkv <code>Mkv</code> object instance
   * @param name function name
   * @param from  publish component
   * @param orig  component that services the function
   * @param ret_type return field type
   * @param isVararg Var args flag value for input arguments
   * @param arg_names array of input arguments names
   * @param arg_types array of input arguments types
   * @param isRetVararg Var args flag value for return arguments
   * @param ret_names array of return arguments names
   * @param ret_types array of return arguments types
   * @param help detailed help string
   * @param pkg package name
   * @param lner function event listener
   */  
  public PrivateMkvFunction(
    Mkv mkv,
    String name,
    String from,
    String orig,
    MkvFieldType ret_type,
    boolean isVararg,
    String[] arg_names,
    MkvFieldType[] arg_types,
    boolean isRetVararg,
    String[] ret_names,
    MkvFieldType[] ret_types,    
    String help,
    String pkg,
    MkvFunctionListener lner)
    throws MkvException {
    // Stamps the current time and goes through the timestamp constructor, so this function is
    // local as well.
    this(mkv, name, from, orig, ret_type, isVararg, arg_names, arg_types, isRetVararg, ret_names, ret_types,
         help, pkg, lner, getTimeStamp());
  }
  
  /**
   * Function constructor with timestamp, creates a local function
   */
  public PrivateMkvFunction(
    Mkv mkv,
    String name,
    String from,
    String orig,
    MkvFieldType ftype,
    boolean isVararg,
    String[] arg_names,
    MkvFieldType[] arg_types,
    boolean isRetVararg,
    String[] ret_names,
    MkvFieldType[] ret_types,    
    String help,
    String pkg,
    MkvFunctionListener lner,
    int ts)
    throws MkvException {

    super(mkv, name, from, orig, ftype, isVararg, arg_names, arg_types, isRetVararg, ret_names, ret_types,
          help, pkg, lner, ts);
    // Set after super since Java requires the base constructor first; only this constructor and
    // the one delegating to it mark the function local.
    IsLocal = true;
  }
  
}
