*** Settings ***
Documentation     Names, ports and the mkv.jinit shared by the suites; ports are offsets from ${CSPORT}.
Library           OperatingSystem

*** Variables ***
${CSPORT}         13000
${PEER}           robot_peer
${PEER_TYPE}      robot_peer_PRICE
${PEER_REC}       EUR.PRICE.robot_peer.R1
${PEER_REC2}      EUR.PRICE.robot_peer.R2
${PEER_CHAIN}     EUR.PRICE.robot_peer.ALL
${PEER_READY}     EUR.PRICE.robot_peer.READY

*** Keywords ***
Write Jinit
    [Documentation]    Writes ./mkv.jinit, which IonTesterBot and the engine read from the working directory.
    [Arguments]    ${component}    ${offset}    ${startengine}=0
    ${listen}=    Evaluate    ${CSPORT} + ${offset}
    Create File    ${EXECDIR}/mkv.jinit    mkv.component=${component}\nmkv.cshost=localhost\nmkv.csport=${CSPORT}\nmkv.user=tester\nmkv.pwd=tester\nmkv.listen=${listen}\nmkv.startengine=${startengine}\n

Start Component
    [Documentation]    Starts the engine through IonBotLibrary.
    [Arguments]    ${component}    ${offset}
    ${listen}=    Evaluate    ${CSPORT} + ${offset}
    Mkvinit Set Host    localhost
    Mkvinit Set Port    ${CSPORT}
    Mkvinit Set Listen Port    ${listen}
    Mkvinit Set Component Name    ${component}
    Mkvinit Set User    tester
    Mkvinit Set Password    tester
    Application Start

Connect To Peer
    Wait Until Keyword Succeeds    30s    1s    Application Connect    ${PEER}    inout
