package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.utils.IDGenerator;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.StringHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is the data dictionary.
 * It contains a mapping between the publishes name with the related object
 */
final class MkvDataDictionary
{
  /**
   * Drops every entry and resets each per-kind list and counter. Each list goes to clearObjList
   * while its head is still held; nulling the head first would leave nothing to clear.
   */
  public final void clear() {
    // Slots are nulled, but the array keeps the length it grew to.
    Arrays.fill(this.publishes_byid, null);
    this.dictionary.clear();
    this.records_bytype.clear();
    this.patterns_bytype.clear();
    this.all_byorig.clear();
    MkvObjectUtils.clearObjList(this.chainList);
    MkvObjectUtils.clearObjList(this.recordList);
    MkvObjectUtils.clearObjList(this.typeList);
    MkvObjectUtils.clearObjList(this.viewList);
    MkvObjectUtils.clearObjList(this.functionList);
    MkvObjectUtils.clearObjList(this.patternList);
    this.chainList = null;
    this.recordList = null;
    this.typeList = null;
    this.viewList = null;
    this.functionList = null;
    this.patternList = null;
    this.chainNum = 0;
    this.recordNum = 0;
    this.typeNum = 0;
    this.viewNum = 0;
    this.functionNum = 0;
    this.patternNum = 0;
  } 

  private final IDGenerator idgen = new IDGenerator();
  /**
   * Indexed by the local id from idgen. It starts at 15000 slots and grows in addObject when an id
   * falls past the end.
   */
  private MkvObject[] publishes_byid = new MkvObject[15000];

  /**
   * Returned by every lookup that finds nothing. It has no elements, so one instance can be
   * shared.
   */
  private static final Iterator<MkvObject> empty_iterator = new ArrayList<MkvObject>().iterator();
  /**
   * Scratch key reused by the name lookups and delObject, so those calls must not overlap.
   */
  private final MkvStringBuffer tmpString = new MkvStringBuffer(32);
  private final StringHashMap dictionary = new StringHashMap(15000);
  private final HashMap<String,MkvObject> records_bytype = new HashMap<String,MkvObject>();
  private final HashMap<String,MkvObject> patterns_bytype = new HashMap<String,MkvObject>();
  /**
   * Maps each originator to the head of a list linking all objects with that originator.
   */
  private final HashMap<String,MkvObject> all_byorig = new HashMap<String,MkvObject>();

  /**
   * Each head starts a list of one kind of object linked through obj_n. The matching counter also
   * counts stale entries kept for the cache, so it only sizes the clone lists.
   */
  private MkvObject chainList;
  private int chainNum;
  private MkvObject recordList;
  private int recordNum;
  private MkvObject viewList;
  private int viewNum;
  private MkvObject typeList;
  private int typeNum;
  private MkvObject functionList;
  private int functionNum;
  private MkvObject patternList;
  private int patternNum;

  private final Mkv mkv;

  public MkvDataDictionary(Mkv mkv) { this.mkv = mkv; }

  /**
   * The dictionary size
   * @return How many different objects are stored
   */
  public final int size() { return this.dictionary.size(); }
 

  /**
   * Stale entries stay in the map for the cache but read as absent here.
   */
  public final MkvObject get(MkvStringBuffer name) {
    MkvObject res = (MkvObject)this.dictionary.get(name);
    return res == null || !res.isValid() ? null : res;
  }

  /**
   * Ids outside the array, including negative ones, give null rather than an exception.
   */
  public final Object get(int id) {
    MkvObject res = null;
    if( id >= 0 && id < this.publishes_byid.length )
      res = this.publishes_byid[id];
    return res == null || !res.isValid() ? null : res;
  }

  /**
   * With including_stale set, an entry kept after deletion is returned even though it is invalid.
   */
  public final Object get(CharSequence name, boolean including_stale) {
    MkvStringBuffer ss = this.tmpString;
    ss.set(name);
    MkvObject res = (MkvObject)this.dictionary.get(ss);
    return res == null || (!including_stale && !res.isValid()) ? null : res;
  }

  /**
   * Create an iterator over the object in the repository
   * @return Iterator over objects (return Object values)
   */
  public final Iterator iterator()
  { return new ValidPublishIterator(this.dictionary.valuesIterator()); }


  /**
   * Walks only the objects of originator orig. An unknown originator, or one mapped to null, gives
   * the shared empty iterator.
   */
  public final Iterator iterator(String orig)
  { 
    MkvObject res = this.all_byorig.get(orig);
    if ( res != null )
      return new ValidPublishIterator(new MkvObjectOrigListIterator(res));
    else
      return empty_iterator;
  }

  /**
   * Clone all published objects
   * @return list with all objects published (MkvObject)
   */
  public final List<MkvObject> cloneObjects() { 
    // The map size is an upper bound, because stale entries are counted but skipped.
    ArrayList<MkvObject> res = new ArrayList<MkvObject>(this.dictionary.size());
    Iterator it = this.dictionary.getValues().iterator();
    while( it.hasNext() ) {
      MkvObject c = (MkvObject)it.next();
      if( c.isValid() ) res.add(c);
    }
    return res;
  }

  /**
   * Clone all published chains
   * @return list with all chains published (MkvObject)
   */
  public final List cloneChains() {
    // chainNum may include stale entries, so it only sets the initial capacity.
    ArrayList res = new ArrayList(this.chainNum);
    for(MkvObject c = this.chainList; c != null; c = c.obj_n )
      if( c.isValid() ) res.add(c);
    return res;
  }

  /**
   * Clone all published records
   * @return list with all records published (MkvObject)
   */
  public final List cloneRecords() {
    ArrayList res = new ArrayList(this.recordNum);
    for(MkvObject c = this.recordList; c != null; c = c.obj_n )
      if( c.isValid() ) res.add(c);
    return res;
  }

  /**
   * Clone all published types of record
   * @return list with all types of record published (MkvObject)
   */
  public final List cloneTypes() {
    ArrayList res = new ArrayList(this.typeNum);
    for(MkvObject c = this.typeList; c != null; c = c.obj_n )
      if( c.isValid() ) res.add(c);
    return res;
  }

  /**
   * Clone all published views
   * @return list with all views published (MkvObject)
   */
  public final List cloneViews() {
    ArrayList res = new ArrayList(this.viewNum);
    for(MkvObject c = this.viewList; c != null; c = c.obj_n )
      if( c.isValid() ) res.add(c);
    return res;
  }

  /**
   * Clone all published type of functions
   * @return list with all type of functions published (MkvObject)
   */
  public final List cloneFunctions() {
    ArrayList res = new ArrayList(this.functionNum);
    for(MkvObject c = this.functionList; c != null; c = c.obj_n )
      if( c.isValid() ) res.add(c);
    return res;
  }

  /**
   * Clone all published pattern objects
   * @return list with all publshed pattern objects (MkvObject)
   */
  public final List clonePatterns() {
    ArrayList res = new ArrayList(this.patternNum);
    for(MkvObject c = this.patternList; c != null; c = c.obj_n )
      if( c.isValid() ) res.add(c);
    return res;
  }

  /**
   * Get all Originators that share at least one object with originator 'from'
   * @param from originator to search
   * @return an ArrayList containing the related originator
   */
  public final ArrayList getOriginators(String from) {
    // Starts from every originator and removes, in place, those not related to from.
    ArrayList res = this.getOriginators();
    int i = 0;
    // i advances only when an entry is kept, because remove shifts the next entry into slot i.
    while( i < res.size() ) {
      String o = (String)res.get(i);
      Iterator it = this.iterator(o);
      // from itself is always kept. Any other originator stays only if the first valid object it
      // iterates has getFrom() equal to from.
      if( !o.equals(from) && (!it.hasNext() || !((MkvObject)it.next()).getFrom().equals(from)) )
        res.remove(i);
      else
       i++;
    }

    return res;
  }

  /**
   * Get all originators name
   * @return an ArrayList containing the originators name
   */
  public final ArrayList getOriginators() {
    ArrayList res = new ArrayList();
    Iterator it = this.all_byorig.entrySet().iterator();
    while( it.hasNext() ) {
      Map.Entry e = (Map.Entry)it.next();
      // delObject can leave an originator mapped to null after its last object goes, so such keys
      // are skipped.
      if( e.getValue() != null )
        res.add( e.getKey() );
    }
    return res;
  }

  /**
   * Create an iterator over chains
   * @return Iterator over MkvObjects
   */
  public final Iterator chainIterator() {
    return new ValidPublishIterator(new MkvObjectListIterator(this.chainList));
  }

  /**
   * Create an iterator over records
   * @return Iterator over MkvObjects
   */
  public final Iterator recordIterator() {
    return new ValidPublishIterator(new MkvObjectListIterator(this.recordList));
  }

  /**
   * Follows the per-type links of one record type. An unknown type, or one with a null head, gives
   * an empty iterator.
   */
  public final Iterator recordIterator(String typename) {
    MkvObject obj = this.records_bytype.get(typename);
    if( obj != null )
      return new ValidPublishIterator(new MkvObjectTypeListIterator(obj));
    else
      return empty_iterator;
  }

  /**
   * Create an iterator over views
   * @return Iterator over MkvObjects
   */
  public final Iterator viewIterator() {
    return new ValidPublishIterator(new MkvObjectListIterator(this.viewList));
  }


  /**
   * Create an iterator over type of records
   * @return Iterator over MkvObjects
   */
  public final Iterator typeIterator() {
    return new ValidPublishIterator(new MkvObjectListIterator(this.typeList));
  }


  /**
   * Create an iterator over functions
   * @return Iterator over MkvObjects
   */
  public final Iterator functionIterator() {
    return new ValidPublishIterator(new MkvObjectListIterator(this.functionList));
  }

  /**
   * Create an iterator over pattern
   * @return Iterator over MkvObjects
   */
  public final Iterator patternIterator() {
    return new ValidPublishIterator(new MkvObjectListIterator(this.patternList));
  }

  public final Iterator patternIterator(String typename) {
    MkvObject obj = this.patterns_bytype.get(typename);
    if( obj != null )
      return new ValidPublishIterator(new MkvObjectTypeListIterator(obj));
    else
      return empty_iterator;
  }

  /**
   * Adds obj under name, gives it a fresh local id and links it into the originator and per-kind
   * lists. Returns false when name already maps to a valid object, or to a stale one that does not
   * keep its cache; that entry is then restored. A stale cached entry is replaced.
   */
  final boolean addObject(String name,MkvObject obj) throws MkvException {
    // if we have a pre-existing valid entry with the same value; OR
    // we have a stale pre-existing entry and we do not keep the cache
    // then calling with the same value is a NOP
    MkvObject existing = (MkvObject)this.dictionary.put(name,obj);
    if( existing != null ) {
      if( existing.isValid() || !existing.keepCache() ) {
        // the previous object takes precedence
        // we have to restore the original entry
        this.dictionary.put(name,existing);
        return false;
      }
      // A record that replaces a cached stale record receives the old one through setStale.
      if( existing.getMkvObjectType() == MkvObjectType.RECORD &&
          obj.getMkvObjectType() == MkvObjectType.RECORD )
        ((MkvRecord)obj).setStale((MkvRecord)existing);
      // The replaced stale entry leaves the id, originator and per-kind structures.
      delObject(existing);
    }

    // Inserting in the data structure ordered by id
    int new_id = this.idgen.next();
    // Grows to twice the new id, so the new id always fits; for example, id 15000 gives 30000
    // slots.
    if( new_id >= this.publishes_byid.length ) {
      // resize array
      MkvObject new_array[] = new MkvObject[new_id * 2];
      System.arraycopy(this.publishes_byid,0,new_array,0,this.publishes_byid.length);
      Arrays.fill(this.publishes_byid,null);
      this.publishes_byid = null;
      this.publishes_byid = new_array;
    } else {
      // A slot still in use aborts the add with MkvException.
      if( this.publishes_byid[new_id] != null )
        throw new MkvException("can't add object [" + name + "] local_id [" + new_id +"] already used by object [" + this.publishes_byid[new_id].getName() + "]" );
    }
    this.publishes_byid[new_id] = obj;
    obj.setLocal_id(new_id);

    String orig = obj.getOrig();
    MkvObject head = this.all_byorig.get(orig);
    head = MkvObjectUtils.addObjOrigList(head,obj);
    this.all_byorig.put(orig,head);

    obj.IsValid = true;
    if( this.mkv.checkLog(30) )
      this.mkv.log.add(30,"PSH::DataDictionary [ADD] " + obj.ObjType + " " + name + " [local_id=" + obj.getLocal_id() + "] [remote_id=" + obj.getRemote_id() +"]");
    // Type codes without a case here join no per-kind list. Such objects are reachable only by
    // name, id and originator.
    switch( obj.getMkvObjectType().intValue() ) {
      case MkvObjectType.CHAIN_code:
        this.chainList = MkvObjectUtils.addObjList(this.chainList,obj);
        this.chainNum++;
        break;
      case MkvObjectType.RECORD_code:
        {
          //  add to this.recordList linked list
          this.recordList = MkvObjectUtils.addObjList(this.recordList,obj);
          this.recordNum++;
          // Records are also chained per record type, keyed by getType(); patterns are handled the
          // same way below.
          String type = ((MkvRecord) obj).getType();
          //  add to this.records_bytype HashMap linked list
          MkvObject head1 = this.records_bytype.get(type);
          head1 = MkvObjectUtils.addObjTypeList(head1,obj);
          this.records_bytype.put(type,head1);
        }
        break;
      case MkvObjectType.VIEW_code:
        this.viewList = MkvObjectUtils.addObjList(this.viewList,obj);
        this.viewNum++;
        break;
      case MkvObjectType.TYPE_code:
        this.typeList = MkvObjectUtils.addObjList(this.typeList,obj);
        this.typeNum++;
        break;
      case MkvObjectType.FUNCTION_code:
        this.functionList = MkvObjectUtils.addObjList(this.functionList,obj);
        this.functionNum++;
        break;
      case MkvObjectType.PATTERN_code:
        {
          //  add to this.patternList linked list
          this.patternList = MkvObjectUtils.addObjList(this.patternList,obj);
          this.patternNum++;
          String type = ((MkvPattern) obj).getType();
          //  add to this.patterns_bytype HashMap
          MkvObject head1 = this.patterns_bytype.get(type);
          head1 = MkvObjectUtils.addObjTypeList(head1,obj);
          this.patterns_bytype.put(type,head1);
        }
        break;
    }
    return true;
  }

  /**
   * Removes name. An object that keeps its cache is put back and only marked invalid, so it keeps
   * its local id and its places in the lists. Returns null when name is unknown.
   */
  final MkvObject delObject(CharSequence name) {
    this.tmpString.set(name);
    MkvObject res = (MkvObject)this.dictionary.remove(this.tmpString);
    if( res == null ) {
      if( this.mkv.checkLog(100) ) {
        this.mkv.log.add(100,"PSH::DataDictionary [DEL ERR] failed lookup for [" + name + "]");
      }
    }

    if( res != null && res.keepCache() ) {
      this.dictionary.put(res.getName(),res);  // put back the stale pointer
      res.IsValid = false;
      return res;
    }

    return res != null ? delObject(res) : null;
  }

  /**
   * Full removal: unlinks res from the originator, id and per-kind structures and marks it
   * invalid.
   */
  private final MkvObject delObject(MkvObject res) {

    String orig = res.getOrig();
    MkvObject head_old = this.all_byorig.get(orig);
    MkvObject head_new = MkvObjectUtils.delObjOrigList(head_old,res);
    // When the last object of orig goes, both branches run, and orig ends up mapped to null rather
    // than removed.
    if( head_new == null )
      this.all_byorig.remove(orig);
    if( head_new != head_old )
      this.all_byorig.put(orig,head_new);

    if( this.mkv.checkLog(30) )
      this.mkv.log.add(30,"PSH::DataDictionary [DEL] " + res.ObjType + " " + res.getName() + " [local_id=" + res.getLocal_id() + "] [remote_id=" + res.getRemote_id() +"]");
    // make data available
    int old_id = res.getLocal_id();
    // The id returns to idgen for reuse, so its slot must be emptied as well; otherwise the next
    // add that gets this id would throw.
    this.idgen.release(old_id);
    this.publishes_byid[old_id] = null;
    res.setLocal_id(0);
    res.IsValid = false;
    switch( res.getMkvObjectType().intValue() ) {
      case MkvObjectType.CHAIN_code:
        this.chainList = MkvObjectUtils.delObjList(this.chainList,res);
        this.chainNum--;
        break;
      case MkvObjectType.RECORD_code:
        {
          this.recordList = MkvObjectUtils.delObjList(this.recordList,res);
          this.recordNum--;
          String type = ((MkvRecord) res).getType();
          MkvObject head_old1 = this.records_bytype.get(type);
          MkvObject head_new1 = MkvObjectUtils.delObjTypeList(head_old1,res);
          // The type key stays even when its list empties. recordIterator and patternIterator
          // treat a null head as empty.
          if( head_new1 != head_old1 )
            this.records_bytype.put(type,head_new1);
        }
        break;
      case MkvObjectType.VIEW_code:
        this.viewList = MkvObjectUtils.delObjList(this.viewList,res);
        this.viewNum--;
        break;
      case MkvObjectType.TYPE_code:
        this.typeList = MkvObjectUtils.delObjList(this.typeList,res);
        this.typeNum--;
        break;
      case MkvObjectType.FUNCTION_code:
        this.functionList = MkvObjectUtils.delObjList(this.functionList,res);
        this.functionNum--;
        break;
      case MkvObjectType.PATTERN_code:
        {
          this.patternList = MkvObjectUtils.delObjList(this.patternList,res);
          this.patternNum--;
          String type = ((MkvPattern) res).getType();
          MkvObject head_old1 = this.patterns_bytype.get(type);
          MkvObject head_new1 = MkvObjectUtils.delObjTypeList(head_old1,res);
          if( head_new1 != head_old1 )
            this.patterns_bytype.put(type,head_new1);
        }
        break;
    }
    return res;
  }
}
