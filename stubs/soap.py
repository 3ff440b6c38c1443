"""SOAP 1.1 over HTTP for the two stand-ins (stubs/server/server.py, stubs/ecn/ecn.py): reads a
request (also chunked), names its operation and parameters, and writes the answer or a Fault.
Development and tests only."""
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler
from xml.sax.saxutils import escape

ENVELOPE = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope '
            'xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" '
            'xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" '
            'xmlns:xsd="http://www.w3.org/2001/XMLSchema"><soap:Body>%s</soap:Body></soap:Envelope>')


def local(tag):
    return tag.rsplit('}', 1)[-1]


class SoapHandler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, status, body, ctype='text/xml; charset=utf-8'):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fault(self, code, text):
        self.reply(500, ENVELOPE % ('<soap:Fault><faultcode>soap:%s</faultcode><faultstring>%s'
                                    '</faultstring></soap:Fault>' % (code, escape(text))))

    def answer(self, op, result):
        self.reply(200, ENVELOPE % '<%sResponse xmlns="http://tempuri.org/"><%sResult>%s</%sResult></%sResponse>'
                   % (op, op, escape(result), op, op))

    def read_body(self):
        if 'chunked' not in self.headers.get('Transfer-Encoding', '').lower():
            return self.rfile.read(int(self.headers.get('Content-Length') or 0))
        body = b''
        while True:  # chunk: size line, data, CRLF; the last one has size 0
            size = int(self.rfile.readline().split(b';')[0], 16)
            body += self.rfile.read(size + 2)[:size]
            if size == 0:
                return body

    def read_call(self):
        """(operation, {parameter: text}) of the request; None when it is not a SOAP request."""
        try:
            env = ET.fromstring(self.read_body())
            request = next(iter(next(c for c in env if local(c.tag) == 'Body')))
        except (ET.ParseError, StopIteration):
            return None
        return local(request.tag), {local(c.tag): (c.text or '').strip() for c in request}
