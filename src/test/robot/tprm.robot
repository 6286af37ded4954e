# Needs: the stand-in on localhost:${CSPORT}, the peer run (peer/peer.robot), a working directory of its own (writes mkv.jinit).
*** Settings ***
Documentation     Publishing, reading, transactions, functions, queues, configuration, platform log and offline
...               helpers through TPRMRobotInterface; transactions and functions are served by the peer. The setup
...               connects to the peer and reads its record, the last test disconnects.
Resource          common.resource
Library           IonBotLibrary
Library           ${CURDIR}/peer/PeerCallbacks.py
Suite Setup       Start Tprm

*** Test Cases ***
Publish Type Record And Chain
    Publish Type    robot_tprm_ITEM    S    Name    R    Price
    Publish Record    EUR.ITEM.robot_tprm.A1    robot_tprm_ITEM    apple    1.5
    Supply Record    EUR.ITEM.robot_tprm.A1    Price    2.5
    Supply Chain    EUR.ITEM.robot_tprm.ALL    robot_tprm_ITEM    EUR.ITEM.robot_tprm.A1
    Publish Should Exist On Platform    EUR.ITEM.robot_tprm.ALL
    Unpublish Chain    EUR.ITEM.robot_tprm.ALL
    Unpublish Record    EUR.ITEM.robot_tprm.A1
    Wait For Unpublish    EUR.ITEM.robot_tprm.A1    5000
    Unpublish Type    robot_tprm_ITEM

Read The Peer's Record And Chain
    ${ok}=    Check Record    ${PEER_REC}    10000    Name    alpha
    Should Be True    ${ok}
    ${price}=    Get Record Value    ${PEER_REC}    10000    Price
    Should Be Equal As Numbers    ${price}    1.5
    ${price}=    Get Record Value    ${PEER_REC2}    10000    Price
    Should Be Equal As Numbers    ${price}    2.5
    ${in}=    Records Belong To Chain    ${PEER_CHAIN}    10000    ${PEER_REC}    ${PEER_REC2}
    Should Be True    ${in}
    ${n}=    Chain Count    ${PEER_CHAIN}    10000    2000
    Should Be Equal As Integers    ${n}    2

Type Metadata
    ${type}=    Get Publish Object Name From Rec Name    ${PEER_REC}    10000
    Should Be Equal    ${type}    ${PEER_TYPE}
    ${obj}=    Get Type Publish Object    ${PEER_TYPE}    10000
    ${n}=    Get Publish Object Fields Num    ${obj}
    Should Be Equal As Integers    ${n}    2
    ${field}=    Get Field Name From Type Publish Object    ${obj}    ${1}
    Should Be Equal    ${field}    Price

Transaction On The Peer's Record
    ${res}=    Exec Transaction Return Value    ${PEER_REC}    10000    Price    2.5
    Should Be Equal    ${res}    0:done ${PEER_REC}

Call The Peer's Function
    ${res}=    Exec Function    ${PEER}_Echo    10000    S    hello
    Should Be Equal    ${res}    0:echoed

Answer Set For An Argument List
    ${quote}=    Create Function Server    robot_tprm_Quote    ${False}    S    Ccy    R    Price    I    Qty
    ${args}=    Create List    GBP    2.5    5
    Set Function Server Arg Response    ${quote}    ${0}    ${args}    0:quoted
    ${res}=    Exec Function    robot_tprm_Quote    10000    S    GBP    R    2.5    I    5
    Should Be Equal    ${res}    0:quoted

Fake Position Queue Reply
    ${res}=    Exec Function    ${PEER}_PositionQuery    10000
    Should Match Regexp    ${res}    ^0:\\d+ -Result \\{-QueueName \\{ALL\\.QUERY_QUEUE\\.robot_peer\\.QUEUE_\\d+\\}\\}$
    ${queue}=    Evaluate    re.search(r'ALL\\.QUERY_QUEUE\\.[^}]+', $res).group(0)    modules=re
    Set Suite Variable    ${QUEUE}    ${queue}

Subscribe The Fake Position Queue
    Subscribe Queue    ${QUEUE}
    Wait Until Keyword Succeeds    30s    1s    Queue Should Hold Two Records    ${QUEUE}
    ${rec}=    Get First Record From Queue That Satisfies    ${QUEUE}    TradeId    TR2
    Should Not Be Empty    ${rec}
    Unsubscribe Queue    ${QUEUE}

An Empty Chain Gives No Records And The First Id
    Publish Type    robot_tprm_ROW    I    Id    R    Price
    Supply Chain    EUR.ROW.robot_tprm.EMPTY    robot_tprm_ROW
    ${recs}=    Subscribe Chain Records    EUR.ROW.robot_tprm.EMPTY    5000
    Should Be Empty    ${recs}
    ${id}=    Get Next Integer Id From Chain    EUR.ROW.robot_tprm.EMPTY    Id    5000
    Should Be Equal As Integers    ${id}    1
    Run Keyword And Expect Error    *cannot subscribe chain EUR.ROW.robot_tprm.NONE*
    ...    Get Next Integer Id From Chain    EUR.ROW.robot_tprm.NONE    Id    1000

A Pattern Never Published Gives No Match
    Publish Record    EUR.ROW.robot_tprm.R1    robot_tprm_ROW    7
    ${res}=    Monitor Pattern    EUR.ROW.robot_tprm_NONE.    500    Id    7
    Should Be Equal    ${res}    ${None}

A Raising Transaction Callback Is Answered
    ${callbacks}=    Get Library Instance    PeerCallbacks
    Create Transaction Callback    ${callbacks.refuse}    EUR.ROW.robot_tprm.R1
    ${res}=    Exec Transaction Return Value    EUR.ROW.robot_tprm.R1    10000    Price    2.5
    Should Start With    ${res}    -1:Transaction Failure

A Raising Function Callback Is Answered
    ${callbacks}=    Get Library Instance    PeerCallbacks
    Create Function Callback    ${callbacks.refuse}    robot_tprm    Refuse    ${False}    S    Text
    ${res}=    Exec Function    robot_tprm_Refuse    10000    S    x
    Should Contain    ${res}    Exception: 50% off

A New Queue Call Ends The Open Batch
    Initialize Fake Position Queue    robot_tprm    Positions
    Exec Function    robot_tprm_Positions    10000
    Start Fake Position Queue Batch
    Exec Function    robot_tprm_Positions    10000
    ${batch}=    Is Fake Position Queue In Batch
    Should Not Be True    ${batch}

Configuration
    ${name}=    Get Component Name
    Should Be Equal    ${name}    robot_tprm
    ${port}=    Read String Mkv Parameter    CSPORT    none
    Should Be Equal As Integers    ${port}    ${CSPORT}

Platform Log
    Tester Log    Platform log line from the suite
    Wait Until Keyword Succeeds    10s    1s    Should Be True
    ...    'TesterLog> Platform log line from the suite' in open(glob.glob('LOGS/TPRM-TESTER_*.log')[0]).read()

Offline Helpers
    ${source}=    Get Source    ${PEER_REC}
    Should Be Equal    ${source}    robot_peer
    ${washed}=    Wash ID    EUR.CASH-1
    Should Be Equal    ${washed}    EUR_CASH_1
    ${sec}=    Convert From M Sec To Sec    ${1500}
    Should Be Equal As Integers    ${sec}    2
    ${equal}=    Almost Equal As Numbers    1.0    1.0000000001
    Should Be True    ${equal}

Mistakes Give The Code's Own Errors
    Run Keyword And Expect Error    *Record EUR.ITEM.robot_tprm.NONE does not exist!*
    ...    Supply Record    EUR.ITEM.robot_tprm.NONE    Price    1
    Run Keyword And Expect Error    *Function robot_peer_NoSuch not found*    Exec Function    robot_peer_NoSuch    1000    S    x
    Run Keyword And Expect Error    *Field Type X unknown!*    Publish Type    robot_tprm_BAD    X    Name

Disconnect From The Peer
    Application Disconnect    ${PEER}
    Run Keyword And Expect Error    *not found*    Exec Function    ${PEER}_Echo    1000    S    x

*** Keywords ***
Start Tprm
    Write Jinit    robot_tprm    3
    Append To File    ${EXECDIR}/mkv.jinit    mkv.debug=1\n
    Remove Directory    ${EXECDIR}/LOGS    recursive=True
    Import Library    com.selvolix.iontesterrobotlib.TPRMRobotInterface
    Connect To Peer
    Get Publish Object Name From Rec Name    ${PEER_READY}    60000

Queue Should Hold Two Records
    [Arguments]    ${queue}
    ${ok}=    Check Num Rec In Queue    ${queue}    2
    Should Be True    ${ok}
