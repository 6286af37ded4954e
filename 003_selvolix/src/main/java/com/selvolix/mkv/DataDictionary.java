/*
 * Keeps the registry of MKV objects, indexed several ways at once: by name in nameTable, by local
 * id in objectsById, by orig string in objectsByOrig, and in one linked chain per object kind,
 * plus per-type chains for records and patterns. add and unlink must update every index together,
 * so an object is either in all of them or in none. An object whose keep-cache flag is set is not
 * unlinked by remove. It stays in every index, marked invalid, until a later add under the same
 * name replaces it. Readers see only valid objects unless lookup is asked for stale ones.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.ChainedHashMap;
import com.selvolix.utils.IdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DataDictionary
{
  /**
   * Supplies each added object's local id; unlink hands ids back through release.
   */
  private final IdGenerator idAllocator = new IdGenerator();

  /**
   * Indexed by local id and starts with 15000 slots; add grows it when the allocator returns an id
   * past the end.
   */
  private MkvObject[] objectsById = new MkvObject[15000];

  /**
   * Shared iterator returned when no chain exists for the requested orig or type key.
   */
  private static final java.util.Iterator EMPTY_ITERATOR = new ArrayList().iterator();

  /**
   * Scratch key reused by lookup and remove so they do not allocate a key per call; each call
   * overwrites its contents.
   */
  private final AsciiBuffer nameBuffer = new AsciiBuffer(32);

  /**
   * Primary store keyed by name, holding valid objects and stale keep-cache ones alike.
   */
  private final ChainedHashMap nameTable = new ChainedHashMap(15000);

  /**
   * Maps a record type name to the head of the chain walked by MkvObjectParentIterator;
   * patternsByType does the same for patterns.
   */
  private final HashMap recordsByType = new HashMap();
  private final HashMap patternsByType = new HashMap();
  
  /**
   * Maps an orig string to the head of the chain of objects sharing that orig; add and unlink
   * store back whatever head ObjectLinks returns.
   */
  private final HashMap objectsByOrig = new HashMap();

  /**
   * Stale keep-cache objects stay linked and counted here, because remove does not unlink them;
   * the counts only size the lists built by the get methods.
   */
  private MkvObject typeListHead;
  private int typeCount;
  private MkvObject recordListHead;
  private int recordCount;
  private MkvObject functionListHead;
  private int functionCount;
  private MkvObject subscriptionListHead;
  private int subscriptionCount;
  private MkvObject streamListHead;
  private int streamCount;
  private MkvObject layoutListHead;
  private int layoutCount;
  private MkvObject patternListHead;
  private int patternCount;

  private final Mkv mkv;

  /**
   * Each kind chain is detached through ObjectLinks.clearList before its head is dropped, then all
   * counts are reset to zero.
   */
  public final void clear()
  {
    Arrays.fill(objectsById, null);
    nameTable.clear();
    recordsByType.clear();
    patternsByType.clear();
    objectsByOrig.clear();
    ObjectLinks.clearList(typeListHead);
    ObjectLinks.clearList(recordListHead);
    ObjectLinks.clearList(functionListHead);
    ObjectLinks.clearList(streamListHead);
    ObjectLinks.clearList(subscriptionListHead);
    ObjectLinks.clearList(layoutListHead);
    ObjectLinks.clearList(patternListHead);
    typeListHead = null;
    recordListHead = null;
    functionListHead = null;
    streamListHead = null;
    subscriptionListHead = null;
    layoutListHead = null;
    patternListHead = null;

    typeCount = 0;
    recordCount = 0;
    functionCount = 0;
    streamCount = 0;
    subscriptionCount = 0;
    layoutCount = 0;
    patternCount = 0;
  }

  public DataDictionary(Mkv mkv)
  {
    this.mkv = mkv;
  }

  /**
   * Counts every name-table entry, including stale keep-cache objects.
   */
  public final int size()
  {
    return this.nameTable.size();
  }

  /**
   * Returns null both when the name is absent and when the entry is stale.
   */
  public MkvObject findByName(AsciiBuffer name)
  {
    MkvObject res = (MkvObject)this.nameTable.get(name);

    return res != null ? (res.isValid() ? res : null) : null;
  }

  /**
   * Negative or out-of-range ids, freed slots and stale objects all give null rather than an
   * exception.
   */
  public Object getById(int local_id)
  {
    MkvObject res = null;

    if ((local_id >= 0) && (local_id < this.objectsById.length)) {
      res = this.objectsById[local_id];
    }
    return res != null ? (res.isValid() ? res : null) : null;
  }

  /**
   * With including_stale set, stale keep-cache objects are returned as well; the name is copied
   * into the shared nameBuffer before the table lookup.
   */
  public Object lookup(CharSequence name, boolean including_stale) {
    AsciiBuffer ss = this.nameBuffer;
    ss.setChars(name);
    MkvObject res = (MkvObject)this.nameTable.get(ss);
    return res != null ? (res.isValid() || including_stale ? res : null) : null;
  }

  /**
   * Walks every name-table value, with ValidObjectIterator hiding stale entries.
   */
  public Iterator iterator2() {
    return new ValidObjectIterator(this.nameTable.valueIterator());
  }

  /**
   * Walks the orig chain from its stored head through MkvObjectNextIterator.
   */
  public Iterator iterateByOrig(String orig) {
    MkvObject res = (MkvObject)this.objectsByOrig.get(orig);
    if (res != null) {
      return new ValidObjectIterator(new MkvObjectNextIterator(res));
    }

    return EMPTY_ITERATOR;
  }

  public final List<MkvObject> getValidObjects()
  {
    ArrayList res = new ArrayList(this.nameTable.size());

    Iterator it = this.nameTable.values().iterator();

    while (it.hasNext()) {
      MkvObject c = (MkvObject)it.next();
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  /**
   * Walks the kind chain from its stored head along previous links and keeps only valid objects;
   * the count only sets the starting capacity. The other getXObjects methods below follow the same
   * pattern.
   */
  public final List getTypeObjects()
  {
    ArrayList res = new ArrayList(this.typeCount);

    for (MkvObject c = this.typeListHead; c != null; c = c.previous) {
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  public final List getRecordObjects()
  {
    ArrayList res = new ArrayList(this.recordCount);

    for (MkvObject c = this.recordListHead; c != null; c = c.previous) {
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  public final List getFunctionObjects()
  {
    ArrayList res = new ArrayList(this.functionCount);

    for (MkvObject c = this.functionListHead; c != null; c = c.previous) {
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  public final List getStreamObjects()
  {
    ArrayList res = new ArrayList(this.streamCount);

    for (MkvObject c = this.streamListHead; c != null; c = c.previous) {
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  public final List getSubscriptionObjects()
  {
    ArrayList res = new ArrayList(this.subscriptionCount);

    for (MkvObject c = this.subscriptionListHead; c != null; c = c.previous) {
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  public final List getLayoutObjects()
  {
    ArrayList res = new ArrayList(this.layoutCount);

    for (MkvObject c = this.layoutListHead; c != null; c = c.previous) {
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  public final List getPatternObjects()
  {
    ArrayList res = new ArrayList(this.patternCount);

    for (MkvObject c = this.patternListHead; c != null; c = c.previous) {
      if (c.isValid()) res.add(c);

    }

    return res;
  }

  /**
   * Starts from every orig name and keeps a name only if it equals from, or if the first valid
   * object in that orig chain reports from as getFrom. For example, with from "A", orig "A" is
   * always kept, and orig "B" is kept only when its first valid object came from "A".
   */
  public final ArrayList getObjectsFrom(String from)
  {
    ArrayList res = getNames();

    int i = 0;
    while (i < res.size())
    {
      String o = (String)res.get(i);
      Iterator it = iterateByOrig(o);

      if (!o.equals(from))
      {
        // A name whose chain has no valid object is dropped.
        if ((!it.hasNext()) || (!((MkvObject)it.next()).getFrom().equals(from)))
        {
          // The index is not advanced, because the next name shifts down into position i.
          res.remove(i); continue;
        }

      }

      i++;
    }

    return res;
  }

  /**
   * Entries whose value is null are skipped; unlink can leave an orig key mapped to null.
   */
  public ArrayList getNames()
  {
    ArrayList res = new ArrayList();
    Iterator it = this.objectsByOrig.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry)it.next();

      if (e.getValue() != null) res.add(e.getKey());

    }

    return res;
  }

  public final Iterator iterateTypes()
  {
    return new ValidObjectIterator(new MkvObjectChainIterator(this.typeListHead));
  }

  public final Iterator iterateRecords()
  {
    return new ValidObjectIterator(new MkvObjectChainIterator(this.recordListHead));
  }

  public final Iterator iterateFunctions()
  {
    return new ValidObjectIterator(new MkvObjectChainIterator(this.functionListHead));
  }

  /**
   * Walks the per-type chain through MkvObjectParentIterator; an unknown type gives the shared
   * empty iterator.
   */
  public final Iterator iterateRecordsByType(String typename)
  {
    MkvObject obj = (MkvObject)this.recordsByType.get(typename);

    if (obj != null) {
      return new ValidObjectIterator(new MkvObjectParentIterator(obj));
    }

    return EMPTY_ITERATOR;
  }

  public final Iterator iterateSubscriptions()
  {
    return new ValidObjectIterator(new MkvObjectChainIterator(this.subscriptionListHead));
  }

  public final Iterator iterateStreams()
  {
    return new ValidObjectIterator(new MkvObjectChainIterator(this.streamListHead));
  }

  public final Iterator iterateLayouts()
  {
    return new ValidObjectIterator(new MkvObjectChainIterator(this.layoutListHead));
  }

  public final Iterator iteratePatterns()
  {
    return new ValidObjectIterator(new MkvObjectChainIterator(this.patternListHead));
  }

  public final Iterator iteratePatternsByType(String typename)
  {
    MkvObject obj = (MkvObject)this.patternsByType.get(typename);

    if (obj != null) {
      return new ValidObjectIterator(new MkvObjectParentIterator(obj));
    }
    return EMPTY_ITERATOR;
  }

  /**
   * Returns false and leaves the name table as it was when the name is held by a valid object, or
   * by a stale one without keep-cache. Otherwise it assigns a local id, indexes obj everywhere and
   * marks it valid.
   */
  final boolean add(String name, MkvObject obj) throws MkvException
  {
    // Puts first and restores the previous value if needed, which saves a separate lookup.
    MkvObject existing = (MkvObject)this.nameTable.put(name, obj);

    if (existing != null)
    {
      // only a stale entry kept for its cache may be replaced
      if ((existing.isValid()) || (!existing.hasKeepCache())) {
        this.nameTable.put(name, existing);
        return false;
      }

      // A record replacing a stale record inherits its cached data before the old one is unlinked.
      if ((existing.getMkvObjectType() == MkvObjectType.RECORD) && (obj.getMkvObjectType() == MkvObjectType.RECORD))
      {
        ((MkvRecord)obj).copyCacheFrom((MkvRecord)existing);
      }
      // Unlinking frees the old object's id and removes it from the orig and kind chains, so the
      // old and new objects are never counted twice.
      unlink(existing);
    }

    int new_id = this.idAllocator.allocate();

    // Grows the array to twice the new id. For example, with 15000 slots an id of 15000 yields a
    // 30000-slot array with the old entries copied over.
    if (new_id >= this.objectsById.length)
    {
      MkvObject[] new_array = new MkvObject[new_id * 2];

      System.arraycopy(this.objectsById, 0, new_array, 0, this.objectsById.length);

      Arrays.fill(this.objectsById, null);
      this.objectsById = null;
      this.objectsById = new_array;
    }
    else if (this.objectsById[new_id] != null) {
      // A freshly allocated id must point at an empty slot.
      throw new MkvException(
              new StringBuilder().append("can't add object [").append(name).append("] local_id [").append(new_id).append("] already used by object [").append(this.objectsById[new_id].getName()).append("]").toString());
    }

    this.objectsById[new_id] = obj;
    obj.setLocalId(new_id);

    String orig = obj.getOrig();
    MkvObject head = (MkvObject)this.objectsByOrig.get(orig);

    // ObjectLinks may return a different head, which is stored back under the same orig.
    head = ObjectLinks.addToOrigList(head, obj);

    this.objectsByOrig.put(orig, head);

    // valid is set only after the id and orig indexes are filled, so readers never see a valid
    // object that these indexes lack.
    obj.valid = true;

    // At log level 30, type objects also log their descriptor hash and description.
    if (mkv.isLogEnabled(30)) mkv.log.add(30,
            new StringBuilder().append("PSH::DataDictionary [ADD] ").append(obj.type).append(" ").append(name).append(" [local_id=").append(obj.getLocalId()).append("] [remote_id=").append(obj.getRemoteId()).append("]").append(obj.getMkvObjectType() == MkvObjectType.TYPE ? new StringBuilder().append("[CHKSUM=").append(((MkvType)obj).getDescriptorHash()).append("] ").toString() : "").append(obj.getMkvObjectType() == MkvObjectType.TYPE ? new StringBuilder().append("[").append(((MkvType)obj).getDescription()).append("]").toString() : "").toString());
    // Each case appends to the chain for its kind; codes with no case are indexed only by name, id
    // and orig.
    switch (obj.getMkvObjectType().intValue())
    {
    case 0:
      this.typeListHead = ObjectLinks.addToList(this.typeListHead, obj);
      this.typeCount += 1;
      break;
    case 1:
    {
      this.recordListHead = ObjectLinks.addToList(this.recordListHead, obj);
      this.recordCount += 1;
      // Records also join the chain for their type name, so iterateRecordsByType can reach them.
      String type = ((MkvRecord)obj).getType();
      MkvObject head1 = (MkvObject)this.recordsByType.get(type);
      head1 = ObjectLinks.addToTypeList(head1, obj);
      this.recordsByType.put(type, head1);
      break;
    }
    case 2:
      this.subscriptionListHead = ObjectLinks.addToList(this.subscriptionListHead, obj);
      this.subscriptionCount += 1;
      break;
    case 3:
      this.streamListHead = ObjectLinks.addToList(this.streamListHead, obj);
      this.streamCount += 1;
      break;
    case 5:
      this.layoutListHead = ObjectLinks.addToList(this.layoutListHead, obj);
      this.layoutCount += 1;
      break;
    case 10:
    {
      this.patternListHead = ObjectLinks.addToList(this.patternListHead, obj);
      this.patternCount += 1;
      String type = ((MkvPattern)obj).getType();
      MkvObject head1 = (MkvObject)this.patternsByType.get(type);
      head1 = ObjectLinks.addToTypeList(head1, obj);
      this.patternsByType.put(type, head1);
      break;
    }
    case 11:
      this.functionListHead = ObjectLinks.addToList(this.functionListHead, obj);
      this.functionCount += 1;
      break;
    default:
      break;
    }

    return true;
  }

  /**
   * Non-keep-cache objects are removed from the name table and unlinked. Keep-cache objects are
   * put back under their name and marked stale, keeping their id and chain links.
   */
  MkvObject remove(CharSequence name)
  {
    this.nameBuffer.setChars(name);

    MkvObject res = (MkvObject)this.nameTable.remove2(this.nameBuffer);

    // A name that is not found is logged at level 100, and null is returned.
    if ((res == null) && (mkv.isLogEnabled(100))) mkv.log.add(100,
            new StringBuilder().append("PSH::DataDictionary [DEL ERR] failed lookup for [").append(name).append("]").toString());

    // objects that keep their cache stay in the table, marked stale
    if ((res != null) && (res.hasKeepCache()))
    {
      // Reinserting under getName keeps the stale object findable through lookup with
      // including_stale, and replaceable by add.
      this.nameTable.put(res.getName(), res);
      res.valid = false;
      return res;
    }

    return res != null ? unlink(res) : null;
  }

  /**
   * Undoes every index that add filled except the name table, and returns the same object.
   */
  private final MkvObject unlink(MkvObject res)
  {
    String orig = res.getOrig();
    MkvObject head_old = (MkvObject)this.objectsByOrig.get(orig);
    MkvObject head_new = ObjectLinks.removeFromOrigList(head_old, res);
    // When the chain becomes empty the key is removed, but the put below still runs because the
    // head changed, mapping orig to null.
    if (head_new == null) {
      this.objectsByOrig.remove(orig);
    }
    if (head_new != head_old) {
      this.objectsByOrig.put(orig, head_new);
    }
    if (mkv.isLogEnabled(30)) mkv.log.add(30,
            new StringBuilder().append("PSH::DataDictionary [DEL] ").append(res.type).append(" ").append(res.getName()).append(" [local_id=").append(res.getLocalId()).append("] [remote_id=").append(res.getRemoteId()).append("]").toString());

    // The id is released and its slot cleared before the local id is reset to 0.
    int old_id = res.getLocalId();
    this.idAllocator.release(old_id);

    this.objectsById[old_id] = null;
    res.setLocalId(0);

    res.valid = false;
    switch (res.getMkvObjectType().intValue())
    {
    case 0:
      this.typeListHead = ObjectLinks.removeFromList(this.typeListHead, res);
      this.typeCount -= 1;
      break;
    case 1:
    {
      this.recordListHead = ObjectLinks.removeFromList(this.recordListHead, res);
      this.recordCount -= 1;
      String type = ((MkvRecord)res).getType();
      MkvObject type_head_old = (MkvObject)this.recordsByType.get(type);
      // The per-type map is written only when removal changed the chain head.
      MkvObject type_head_new = ObjectLinks.removeFromTypeList(type_head_old, res);
      if (type_head_new != type_head_old) {
        this.recordsByType.put(type, type_head_new);
      }
      break;
    }
    case 2:
      this.subscriptionListHead = ObjectLinks.removeFromList(this.subscriptionListHead, res);
      this.subscriptionCount -= 1;
      break;
    case 3:
      this.streamListHead = ObjectLinks.removeFromList(this.streamListHead, res);
      this.streamCount -= 1;
      break;
    case 5:
      this.layoutListHead = ObjectLinks.removeFromList(this.layoutListHead, res);
      this.layoutCount -= 1;
      break;
    case 10:
    {
      this.patternListHead = ObjectLinks.removeFromList(this.patternListHead, res);
      this.patternCount -= 1;
      String type = ((MkvPattern)res).getType();
      MkvObject type_head_old = (MkvObject)this.patternsByType.get(type);
      MkvObject type_head_new = ObjectLinks.removeFromTypeList(type_head_old, res);
      if (type_head_new != type_head_old) {
        this.patternsByType.put(type, type_head_new);
      }
      break;
    }
    case 11:
      this.functionListHead = ObjectLinks.removeFromList(this.functionListHead, res);
      this.functionCount -= 1;
      break;
    default:
      break;
    }

    return res;
  }
}
