# Needs: the stand-in on localhost:${CSPORT}, the peer run, a working directory of its own (writes mkv.jinit); run after the main suites.
*** Settings ***
Documentation     Ends the peer run by calling its stop function.
Resource          ../common.resource
Library           IonBotLibrary

*** Test Cases ***
Stop The Peer
    Write Jinit    robot_stopper    5
    Import Library    com.selvolix.iontesterrobotlib.TPRMRobotInterface
    Connect To Peer
    ${res}=    Exec Function    ${PEER}_Stop    30000
    Should Be Equal    ${res}    0:stopping
