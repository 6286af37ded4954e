# Needs: the stand-in on localhost:${CSPORT}, a working directory of its own (writes mkv.jinit); start before the main suites.
# Serves as robot_peer until peer/stop.robot calls robot_peer_Stop, or for ${PEER_TIME} ms.
*** Settings ***
Documentation     Peer component of the main suites: publishes a type, records and a chain, serves
...               transactions from Python, functions and a fake position queue.
Resource          ../common.resource
Library           ${CURDIR}/PeerCallbacks.py
Suite Setup       Start Peer

*** Variables ***
${PEER_TIME}      600000

*** Test Cases ***
Publish Data For The Main Suites
    Publish Type    ${PEER_TYPE}    S    Name    R    Price
    Publish Record    ${PEER_REC}    ${PEER_TYPE}    alpha    1.5
    Publish Record    ${PEER_REC2}    ${PEER_TYPE}    beta    2.5
    Supply Chain    ${PEER_CHAIN}    ${PEER_TYPE}    ${PEER_REC}    ${PEER_REC2}

Serve Transactions From Python
    ${callbacks}=    Get Library Instance    PeerCallbacks
    Create Transaction Callback    ${callbacks.answer}    ${PEER_REC}

Serve Functions
    ${echo}=    Create Function Server    ${PEER}_Echo    ${False}    S    Text
    Set Function Server Response    ${echo}    ${0}    0:echoed
    ${tester}=    Create Function Server    ${PEER}_ITCmdExec    ${False}    S    Cmd
    Set Function Server Response    ${tester}    ${0}    0:tester ok
    ${failing}=    Create List    fail now
    Set Function Server Arg Response    ${tester}    ${0}    ${failing}    7:unknown command
    ${stop}=    Create Function Server    ${PEER}_Stop    ${False}
    Set Function Server Response    ${stop}    ${0}    0:stopping
    Set Suite Variable    ${ECHO}    ${echo}
    Set Suite Variable    ${STOP}    ${stop}

Publish The Fake Position Queue Function
    Initialize Fake Position Queue    ${PEER}    PositionQuery
    Publish Record    ${PEER_READY}    ${PEER_TYPE}    ready    0.0

Supply A Trade Once The Queue Is Asked For
    Wait Until Keyword Succeeds    ${PEER_TIME}ms    1s    Supply Trade    T1    TR1
    Supply Trade    T2    TR2

Calls Are Recorded
    Monitor Function Server Call    ${ECHO}    ${PEER_TIME}    hello

Serve Until Stopped
    Monitor Function Server Call    ${STOP}    ${PEER_TIME}

*** Keywords ***
Start Peer
    Write Jinit    ${PEER}    2
    Import Library    com.selvolix.iontesterrobotlib.TPRMRobotInterface

Supply Trade
    [Arguments]    ${id}    ${trade_id}
    Supply Trade To Fake Position Queue    BOOK1    ${0}    ${0}    ${0.0}    ${0.0}    ${0.0}    ${20240102}    ${20240102}    ${20240104}
    ...    robot    ${0}    ${1.0}    ${20240102}    ${20240102}    ${id}    ${1.0}    INSTR1    BOND    ${0}
    ...    ${101.5}    ${101.0}    ${1015.0}    ${10.0}    ${10.0}    ${0}    INSTR1    ${1}    S1    S2    S3
    ...    ${0}    ${120000}    ${120000}    ${0.0}    ${0}    ${1}    ${trade_id}    trader1    ${0}    ${1}
