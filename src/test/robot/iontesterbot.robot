# Needs: the stand-in on localhost:${CSPORT}, the peer run (peer/peer.robot), a working directory of its own (writes mkv.jinit).
*** Settings ***
Documentation     Tester commands and DM component control through IonTesterBot (tester source robot_peer), fake
...               trade ids through FakeRobotInterface.
Resource          common.resource
Library           IonBotLibrary
Library           com.selvolix.iontesterrobotlib.FakeRobotInterface
Suite Setup       Start Tester

*** Test Cases ***
Tester Commands On The Peer
    ${res}=    ITCmdExec    list all
    Should Be Equal    ${res.get_resultMsg()}    tester ok
    ${res}=    ITCmdExec    ${PEER}    show one
    Should Be Equal As Integers    ${res.get_resultCode()}    0

DM Component Control Through The Daemon Tables
    [Documentation]    Reads each keyword's row back through the daemon's table functions (TableDel removes the SYS_C_COMP row, so Stop must write it again).
    Start DM Component    ${PEER}
    ${res}=    Exec Function    __SYSTEM_STUBD.TableDel    10000    S    SYS_C_COMP    S    Component    S    ${PEER}
    Should Be Equal    ${res}    0:OK
    Stop DM Component    ${PEER}
    ${res}=    Exec Function    __SYSTEM_STUBD.TableDel    10000    S    SYS_C_COMP    S    Component    S    ${PEER}
    Should Be Equal    ${res}    0:OK
    Connect Component    robot_tester    ${PEER}    InOut
    ${res}=    Exec Function    __SYSTEM_STUBD.TableAdd    10000    S    SYS_C_CONNECTION    S    Owner    S    robot_tester    S    ComponentName    S    ${PEER}
    Should Be Equal    ${res}    1:ALREADY_EXISTS
    Disconnect Component    robot_tester    ${PEER}
    ${res}=    Exec Function    __SYSTEM_STUBD.TableDel    10000    S    SYS_C_CONNECTION    S    Owner    S    robot_tester    S    ComponentName    S    ${PEER}
    Should Be Equal    ${res}    1:NOT_FOUND

Fake Trade Ids
    ${first}=    Create Trade    any    args
    ${second}=    Create Repo Trade
    Should Match Regexp    ${first}    ^trade\\d+$
    Should Not Be Equal    ${first}    ${second}

Mistakes Give The Code's Own Errors
    Run Keyword And Expect Error    *IONTester function {no_such_ITCmdExec} not found*    ITCmdExec    no_such    show
    Run Keyword And Expect Error    *unknown command    ITCmdExec    fail now
    Run Keyword And Expect Error    *    Connect Component    robot_tester    ${PEER}    Sideways

*** Keywords ***
Start Tester
    Start Component    robot_tester    4
    Connect To Peer
    Write Jinit    robot_tester    4    startengine=1
    Import Library    com.selvolix.robotframework.iontesterbot.keywords.IonTesterBot    ${PEER}
    # Exec Function for DM component control: a type other than REFDATA / SYSADMIN keeps the running engine; both libraries have ITCmdExec.
    Import Library    com.selvolix.iontesterrobotlib.TPRMRobotInterface    TESTER
    Set Library Search Order    com.selvolix.robotframework.iontesterbot.keywords.IonTesterBot
