# Needs: the stand-in on localhost:${CSPORT}, the peer run (peer/peer.robot) serving as robot_peer.
*** Settings ***
Documentation     Engine settings, start and stop, OS processes, on-behalf-of registration and licences through
...               IonBotLibrary (connecting clients: tprm.robot, which needs the connection); the licence refusal runs last.
Resource          common.resource
Library           IonBotLibrary
Suite Teardown    Run Keyword And Ignore Error    Application Stop

*** Test Cases ***
Engine Settings
    ${listen}=    Evaluate    ${CSPORT} + 1
    Mkvinit Set Host    localhost
    Mkvinit Set Port    ${CSPORT}
    Mkvinit Set Listen Port    ${listen}
    Mkvinit Set Component Name    robot_bot
    Mkvinit Set User    tester
    Mkvinit Set Password    tester
    Mkvinit Set Variable    robot_note    two    words
    ${note}=    Mkvinit Get Variable    ROBOT_NOTE
    Should Be Equal    ${note}    two words

Start Without Licence
    Application Start

OS Processes
    Run Process    counter    seq    ${TEMPDIR}    4
    Wait Process Termination    counter    5s
    ${out}=    Get Process Output    counter    2
    Should Be Equal    ${out}    12
    ${out}=    Get Process Output    counter    2
    Should Be Equal    ${out}    34
    Run Process    sleeper    sleep    ${TEMPDIR}    30
    Process Still Running    sleeper
    Kill Process    sleeper
    Wait Process Termination    sleeper    5s

Registration And Unregistration On Behalf Are Answered
    API Reg On Behalf Of Listener Define    reg1
    API Reg On Behalf Of Listener Call    reg1    robot_obo    tester    tester    ROBOT_FEATURE
    ${res}=    API Reg On Behalf Of Listener Get Results    reg1    10s
    Length Should Be    ${res}    1
    Should Not Be Equal As Integers    ${res[0].errCode}    0
    API Un Reg On Behalf Of Listener Define    unreg1
    API Un Reg On Behalf Of Listener Call    unreg1    robot_obo    no_such_token
    ${res}=    API Un Reg On Behalf Of Listener Get Results    unreg1    10s
    Length Should Be    ${res}    1
    Should Not Be Equal As Integers    ${res[0].errCode}    0

On Behalf Licence Is Refused
    API Acquire By Feature Lic On Behalf Of Listener Define    lic1
    API Acquire By Feature Lic On Behalf Of Listener Call    lic1    robot_token    ROBOT_FEATURE    ${1}
    ${res}=    API Acquire By Feature Lic On Behalf Of Listener Get Results    lic1    10s
    Should Be Equal As Integers    ${res[0].errCode.code}    -1

Mistakes Give The Code's Own Errors
    Run Keyword And Expect Error    Setting Variable {no_such} not found.    Mkvinit Get Variable    no_such
    Run Keyword And Expect Error    *Process {no_such} not found in map!*    Kill Process    no_such
    Run Keyword And Expect Error    *ListenerId {never_defined} not found!*
    ...    API Reg On Behalf Of Listener Get Results    never_defined    1s

Start With A Licence Is Refused
    Application Stop
    Run Keyword And Expect Error    *failed to Start the Mkv engine!*    Application Start    ROBOT_LICENCE
    Run Keyword And Expect Error    *failed to Start the Mkv engine!*    Application Start    ROBOT_LICENCE
