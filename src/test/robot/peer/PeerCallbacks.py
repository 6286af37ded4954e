class PeerCallbacks(object):
    """Python callbacks the suites hand to the keyword library."""

    def answer(self, record, *fields):
        return [0, 'done ' + record]

    def refuse(self, *args):
        raise Exception('50% off')
