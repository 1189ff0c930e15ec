#!/bin/sh
# Stand-in for the server's control script (bin/coldfusion start|stop|restart), which the
# central configuration client runs to restart the server. It starts and stops nothing: it records
# that it ran by appending "<action> <working directory>" to control.log in its working directory
# (the server root's bin/). Named to the server by the system property coldfusion.server.command,
# e.g. -Dcoldfusion.server.command="sh /path/stubs/ccs/cfcontrol.sh".
echo "$* $(pwd)" >> control.log
