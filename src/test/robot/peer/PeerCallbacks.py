class PeerCallbacks(object):
    """Python callbacks the peer suite hands to the keyword library."""

    def answer(self, record, *fields):
        return [0, 'done ' + record]
