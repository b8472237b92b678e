#!/usr/bin/env python3
"""Writes ShareProfileGenerated.kt from a share profile (tooling/share-profile.json).

The profile names the rendezvous base URL (https only counts as configured), the invite lifetime in
seconds, and the ICE servers ({"urls": [...], "username": "", "credential": ""}).

Usage: share_profile.py PROFILE_JSON OUTPUT_KT
"""
import json
import sys


def kotlin_string(value):
    return json.dumps(value, ensure_ascii=False).replace('$', '\\$')


def main(profile_path, output_path):
    with open(profile_path, encoding='utf-8') as f:
        profile = json.load(f)
    servers = [
        'ShareIceServer(listOf(%s), %s, %s)' % (
            ', '.join(kotlin_string(url) for url in server['urls']),
            kotlin_string(server.get('username', '')),
            kotlin_string(server.get('credential', '')))
        for server in profile.get('iceServers', [])
    ]
    ice = 'listOf(%s)' % ', '.join(servers) if servers else 'emptyList()'
    text = '''package br.com.evsavo.ninaplayer.share

internal object ShareProfileGenerated {
    const val rendezvousBaseUrl: String = %s
    const val inviteTtlSeconds: Long = %dL
    val iceServers: List<ShareIceServer> = %s
    /**
     * Only an https base URL counts as configured.
     */
    val configured: Boolean
        get() = rendezvousBaseUrl.startsWith("https://")
}
''' % (kotlin_string(profile.get('rendezvousBaseUrl', '')), int(profile.get('inviteTtlSeconds', 300)), ice)
    try:
        with open(output_path, encoding='utf-8') as f:
            if f.read() == text:
                return
    except FileNotFoundError:
        pass
    with open(output_path, 'w', encoding='utf-8') as f:
        f.write(text)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
