# Needs: the stand-in on localhost:${CSPORT}, the peer run (peer/peer.robot), a working directory of its own (writes mkv.jinit).
*** Settings ***
Documentation     Jobs J7 and J8 through IonTesterBot (tester source robot_peer) and J21 through FakeRobotInterface.
Resource          common.resource
Library           IonBotLibrary
Library           com.selvolix.iontesterrobotlib.FakeRobotInterface
Suite Setup       Start Tester

*** Test Cases ***
J7 Tester Commands On The Peer
    ${res}=    ITCmdExec    list all
    Should Be Equal    ${res.get_resultMsg()}    tester ok
    ${res}=    ITCmdExec    ${PEER}    show one
    Should Be Equal As Integers    ${res.get_resultCode()}    0

J8 DM Component Control Through The Daemon Tables
    Start DM Component    ${PEER}
    Stop DM Component    ${PEER}
    Connect Component    robot_tester    ${PEER}    InOut
    Disconnect Component    robot_tester    ${PEER}

J21 Fake Trade Ids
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
