# Needs: the platform stand-in (stubs/PlatformServer.java) listening on localhost:${CSPORT}.
*** Settings ***
Documentation     Starts a component with IonBotLibrary, connects it to another component and stops it.
Library           IonBotLibrary

*** Variables ***
${CSPORT}         13000
${OTHER}          robot_peer

*** Test Cases ***
Start Connect And Stop
    Mkvinit Set Host    localhost
    Mkvinit Set Port    ${CSPORT}
    Mkvinit Set Component Name    robot_example
    Application Start
    Application Connect    ${OTHER}    inout
    Application Disconnect    ${OTHER}
    Application Stop
