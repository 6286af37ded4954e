/*
 * Public constructors that forward each argument set unchanged to the matching MkvFunction
 * constructor. Only the constructor that takes a timestamp marks the function private, and the
 * untimed constructor that takes an Mkv, sender and origin reaches it by chaining. Every other
 * overload leaves isPrivate as the base constructor sets it.
 */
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
     * The simplest form takes name, return type, argument names, argument types and listener, with
     * no Mkv instance, help text or package.
     */
    public PrivateMkvFunction(String name, MkvFieldType rettype, String[] args, MkvFieldType[] types,
            MkvFunctionListener lner) throws MkvException {
        super(name, rettype, args, types, lner);
    }

    /**
     * Adds the isvararg flag ahead of the argument arrays, otherwise the same as the form above.
     */
    public PrivateMkvFunction(String name, MkvFieldType rettype, boolean isvararg, String[] args,
            MkvFieldType[] types, MkvFunctionListener lner) throws MkvException {
        super(name, rettype, isvararg, args, types, lner);
    }

    /**
     * Adds a help string before the listener.
     */
    public PrivateMkvFunction(String name, MkvFieldType rettype, String[] args, MkvFieldType[] types,
            String help, MkvFunctionListener lner) throws MkvException {
        super(name, rettype, args, types, help, lner);
    }

    public PrivateMkvFunction(String name, MkvFieldType rettype, boolean isvararg, String[] args,
            MkvFieldType[] types, String help, MkvFunctionListener lner) throws MkvException {
        super(name, rettype, isvararg, args, types, help, lner);
    }

    /**
     * Takes a second group of rargs, rtypes and isrvararg, passed through in the same order
     * alongside args, types and isvararg.
     */
    public PrivateMkvFunction(String name, MkvFieldType rettype, boolean isvararg, String[] args,
            MkvFieldType[] types, boolean isrvararg, String[] rargs, MkvFieldType[] rtypes, String help,
            MkvFunctionListener lner) throws MkvException {

        super(name, rettype, isvararg, args, types, isrvararg, rargs, rtypes, help, lner);
    }

    /**
     * Same as the form above but with an explicit Mkv instance first.
     */
    public PrivateMkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg, String[] args,
            MkvFieldType[] types, boolean isrvararg, String[] rargs, MkvFieldType[] rtypes, String help,
            MkvFunctionListener lner) throws MkvException {
        super(mkv, name, rettype, isvararg, args, types, isrvararg, rargs, rtypes, help, lner);
    }

    /**
     * Takes a pkg string between help and listener, but no second argument group.
     */
    public PrivateMkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg, String[] args,
            MkvFieldType[] types, String help, String pkg, MkvFunctionListener lner)
            throws MkvException {
        super(mkv, name, rettype, isvararg, args, types, help, pkg, lner);
    }

    public PrivateMkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg, String[] args,
            MkvFieldType[] types, boolean isrvararg, String[] rargs, MkvFieldType[] rtypes,
            String help, String pkg, MkvFunctionListener lner)
            throws MkvException {

        super(mkv, name, rettype, isvararg, args, types, isrvararg, rargs, rtypes, help,
                pkg, lner);
    }

    /**
     * Takes a fresh value from MkvObject.nextTimeStamp and chains to the timed constructor below,
     * so this form also ends up private.
     */
    public PrivateMkvFunction(Mkv mkv, String name, String from, String orig, MkvFieldType rettype, boolean isvararg,
            String[] args, MkvFieldType[] types, boolean isrvararg,
            String[] rargs, MkvFieldType[] rtypes,
            String help, String pkg, MkvFunctionListener lner)
            throws MkvException {
        this(mkv, name, from, orig, rettype, isvararg, args, types, isrvararg, rargs, rtypes,
                help, pkg, lner, MkvObject.nextTimeStamp());
    }

    public PrivateMkvFunction(Mkv mkv, String name, String from, String orig, MkvFieldType rettype, boolean isvararg,
            String[] args, MkvFieldType[] types, boolean isrvararg,
            String[] rargs, MkvFieldType[] rtypes,
            String help, String pkg, MkvFunctionListener lner, int ts)
            throws MkvException {

        // Adds the extra trailing true that no other overload here passes, after the timestamp.
        super(mkv, name, from, orig, rettype, isvararg, args, types, isrvararg, rargs, rtypes,
                help, pkg, lner, ts, true);
        // Set only after the base constructor returns.
        isPrivate = true;
    }
}
