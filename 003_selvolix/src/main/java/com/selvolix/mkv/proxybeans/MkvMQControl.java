package com.selvolix.mkv.proxybeans;

import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQStatus;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Java Bean holding the control fields of a MkvMessageQueue control message.
 *
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQControl {

  private String id;
  private MkvMQAction action;
  private MkvMQStatus status;
  private int seqNo;
  private int ackFlag;
  private String changedMask;

  /**
   * get the acknowledge flag of the message
   *
   * @return the _AckFlag.
   */
  public final int get_AckFlag() {
    return ackFlag;
  }

  /**
   * set acknowledge flag of the control message
   *
   * @param _AckFlag the _AckFlag to set.
   */
  public final void set_AckFlag(int _AckFlag) {
    ackFlag = _AckFlag;
  }

  /**
   * Get the action as an integer
   *
   * @return the action.
   */
  public final int get_Action() {
    // Precondition: an action must have been set. Until then action is null, and this call throws
    // NullPointerException.
    return action.intValue();
  }

  /**
   * Return the MkvMessageQueue action associated with the control message
   *
   * @return the action.
   */
  public final MkvMQAction get_MkvMessageQueueAction() {
    return action;
  }

  /**
   * set action
   *
   * @param _Action the _Action to set
   */
  public final void set_Action(int _Action) {
    // Codes unknown to MkvMQAction map to UNDEFINED, so after this setter action is never null.
    this.action = MkvMQAction.get(_Action);

    if (this.action == null)
      this.action = MkvMQAction.UNDEFINED;
  }
  /**
   * set action
   *
   * @param _Action the _Action to set
   */
  public final void set_Action(MkvMQAction _Action) {
    // Stores the value as given, null included, unlike the int overload.
    this.action = _Action;
  }

  /**
   * get the id of the component
   *
   * @return the _Id.
   */
  public final String get_Id() {
    return id;
  }

  /**
   * set component id
   *
   * @param _Id the _Id to set
   */
  public final void set_Id(String _Id) {
    id = _Id;
  }

  /**
   * get sequence number
   *
   * @return the _SeqNo.
   */
  public final int get_SeqNo() {
    return seqNo;
  }

  /**
   * set message sequence number
   *
   * @param _SeqNo the _SeqNo to set
   */
  public final void set_SeqNo(int _SeqNo) {
    seqNo = _SeqNo;
  }

  /**
   * get status as an integer
   *
   * @return the _Status.
   */
  public final int get_Status() {
    // Precondition: set_Status must have been called first. Otherwise status is null and this call
    // throws NullPointerException.
    return status.intValue();
  }

  /**
   * Return the MkvMessageQueue status associated with control message
   *
   * @return the MkvMessageQueue status.
   */
  public final MkvMQStatus get_MkvMessageQueueStatus() {
    return status;
  }

  /**
   * Set the MkvMessageQueue status
   *
   * @param _Status the _Status to set
   */
  public final void set_Status(int _Status) {
    // Only codes 1 to 4 are recognised. Any other code, including 0 and negatives, becomes
    // UNDEFINED, so status is never null after this call.
    switch (_Status) {
      case MkvMQStatus.CLOSE_code:
        this.status = MkvMQStatus.CLOSE;
        break;
      case MkvMQStatus.DOWNLOAD_code:
        this.status = MkvMQStatus.DOWNLOAD;
        break;
      case MkvMQStatus.REPLAY_code:
        this.status = MkvMQStatus.REPLAY;
        break;
      case MkvMQStatus.IDLE_code:
        this.status = MkvMQStatus.IDLE;
        break;
      default:
        this.status = MkvMQStatus.UNDEFINED;
        break;
    }
  }

  /**
   * set changed mask
   *
   * @param changedMask the changed mask to set
   */
  public final void set_ChangedMask(String changedMask) {
    this.changedMask = changedMask;
  }

  /**
   * get changed mask
   *
   * @return the changed mask
   */
  public final String get_ChangedMask() {
    return changedMask;
  }
}
