#!/bin/sh
# Stand-in for the HTML-to-PDF converter process that ExternalProcessService launches
# (arguments: <port> <parent pid> <temp dir>). It runs PdfgConverterServer.java, which hands
# the rendering to Debian's wkhtmltopdf.
exec java -XX:TieredStopAtLevel=1 "$(dirname "$0")/PdfgConverterServer.java" "$@" >/dev/null 2>&1
